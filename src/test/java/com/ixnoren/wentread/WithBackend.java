/*
 * Test helper: the backend stand-in running on a free local port with the app pointed at it, and
 * the app started on its local page.
 */
package com.ixnoren.wentread;

import app.JsBridge;

import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;

import stubs.LibraryBackend;

abstract class WithBackend {
   LibraryBackend backend;
   Phone phone;
   JsBridge bridge;

   /** The folder that the stand-in serves GET /app/<file> from, or null. */
   Path appDir() throws Exception {
      return null;
   }

   @Before
   public void start() throws Exception {
      backend = LibraryBackend.start(0, appDir());
      System.setProperty("wentread.origin", backend.origin());
      phone = new Phone().open(MainActivity.LOADING_URL);
      bridge = phone.bridge();
   }

   @After
   public void stop() {
      backend.stop();
      System.clearProperty("wentread.origin");
   }
}
