/*
 * Test helper: Robolectric's package-installer session shadow, also keeping the bytes of each
 * committed session.
 */
package com.ixnoren.wentread;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Every byte a session writes goes into that session's own buffer, which commit copies into
 * committed.
 */
@Implements(PackageInstaller.Session.class)
public class RecordingSession extends ShadowPackageInstaller.ShadowSession {
   /**
    * Static, so it holds commits from every session; the copy-on-write list lets one thread read
    * while another adds.
    */
   public static final List<byte[]> committed = new CopyOnWriteArrayList<>();
   private final ByteArrayOutputStream written = new ByteArrayOutputStream();

   @Implementation
   @Override
   protected OutputStream openWrite(String name, long offset, long length) throws IOException {
      // Both write methods are overridden and neither forwards to the wrapped stream, so the bytes
      // end up in written; FilterOutputStream's write(byte[]) reaches the three-argument form.
      return new FilterOutputStream(super.openWrite(name, offset, length)) {
         @Override
         public void write(int b) throws IOException {
            written.write(b);
         }

         @Override
         public void write(byte[] b, int off, int len) throws IOException {
            written.write(b, off, len);
         }
      };
   }

   @Implementation
   @Override
   protected void commit(IntentSender statusReceiver) {
      super.commit(statusReceiver);
      // Copied after the shadow's own commit, holding everything written through this session's
      // openWrite streams.
      committed.add(written.toByteArray());
   }
}
