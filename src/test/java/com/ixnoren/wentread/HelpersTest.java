/*
 * Checks three helpers directly: the map-capacity rule shared by IoUtils and IoUtilsExt, how
 * closeWithSuppressed treats a close that throws, and that LazyPrefs opens the preferences only on
 * first use and then drops its context.
 */
package com.ixnoren.wentread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.IoUtils;
import io.IoUtilsExt;
import prefs.LazyPrefs;

import java.io.Closeable;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
   @Test
   public void capacityForFollowsItsRules() {
      assertEquals(-1, IoUtils.capacityFor(-1));
      // 2 / 0.75 + 1 is 3.67, truncated to 3; 12 gives 17 the same way, and a negative count comes
      // back unchanged.
      assertEquals(3, IoUtils.capacityFor(2));
      assertEquals(17, IoUtilsExt.capacityFor(12));
      assertEquals((int) (1073741823 / 0.75f + 1.0f), IoUtils.capacityFor(1073741823));
      // From 1073741824, which is 2^30, on, the result is pinned at Integer.MAX_VALUE instead of
      // being computed.
      assertEquals(Integer.MAX_VALUE, IoUtils.capacityFor(1073741824));
   }

   @Test
   public void closeWithSuppressedKeepsTheCloseFailure() {
      IOException failure = new IOException("close");
      boolean[] closed = new boolean[1];
      Closeable failing = () -> {
         closed[0] = true;
         throw failure;
      };
      RuntimeException pending = new RuntimeException("pending");
      IoUtils.closeWithSuppressed(failing, pending);
      assertTrue(closed[0]);
      assertArrayEquals(new Throwable[]{failure}, pending.getSuppressed());

      // When the pending throwable is the close failure itself, nothing is added to it, since a
      // throwable can't suppress itself.
      IoUtilsExt.closeWithSuppressed(failing, failure);
      assertEquals(0, failure.getSuppressed().length);
      try {
         // With no pending throwable the close failure is thrown as it is.
         IoUtils.closeWithSuppressed(failing, null);
         throw new AssertionError("the close failure was lost");
      } catch (Exception e) {
         assertSame(failure, e);
      }
   }

   @Test
   public void prefsOpenOnceOnFirstUse() {
      Phone phone = new Phone().open(MainActivity.LOADING_URL);
      LazyPrefs lazy = ReflectionHelpers.getField(phone.activity, "lazyPrefs");
      assertEquals("Lazy value not initialized yet.", lazy.toString());
      phone.bridge().account();
      assertSame(phone.activity.getSharedPreferences("wentread", Context.MODE_PRIVATE), lazy.prefs);
      // Once opened, the context holder is cleared, and prefs() keeps returning that same
      // instance.
      assertNull(lazy.contextHolder);
      assertSame(lazy.prefs, phone.activity.prefs());
   }
}
