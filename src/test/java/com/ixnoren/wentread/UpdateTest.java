/*
 * Tests the app's self-update flow by calling the page bridge's update with a JSON {url, sha256}
 * and checking the update(...) scripts the app sends back to the page. The backend serves a
 * generated APK from a temp folder, and each test checks the download count, the bytes committed
 * to the package installer, and how installer status intents are turned into page states. Shared
 * state is reset before each test: the APK and its digest are rebuilt in appDir, and the static
 * commit record is cleared there.
 */
package com.ixnoren.wentread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageInstaller;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends WithBackend {
   /**
    * Filled from a fixed seed in appDir, so every run serves the same bytes; sha is the lowercase
    * hex SHA-256 of them.
    */
   byte[] apk = new byte[300_000];
   String sha;

   @Override
   Path appDir() throws Exception {
      Path dir = Files.createTempDirectory("app");
      new Random(7).nextBytes(apk);
      Files.write(dir.resolve("wentread-1.18.apk"), apk);
      StringBuilder hex = new StringBuilder();
      // Each digest byte becomes two lowercase hex digits, giving 64 characters, the form that
      // update() puts in sha256.
      for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hex.append(String.format("%02x", b));
      sha = hex.toString();
      // committed is static and outlives a test, and appDir runs from start before each test, so
      // clearing here keeps commits from earlier tests out of the counts.
      RecordingSession.committed.clear();
      return dir;
   }

   String update(String url, String sha256) {
      // Plain concatenation with no escaping, so url and sha256 must not hold quotes or
      // backslashes.
      return "{\"url\":\"" + url + "\",\"sha256\":\"" + sha256 + "\"}";
   }

   static String state(String json) {
      // quote turns the JSON into a JS string literal, so {"state":"done"} becomes
      // update("{\"state\":\"done\"}").
      return "update(" + JSONObject.quote(json) + ")";
   }

   void allowInstalls(boolean allowed) {
      shadowOf(phone.activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
   }

   ShadowPackageInstaller installer() {
      return shadowOf(phone.activity.getPackageManager().getPackageInstaller());
   }

   /** The status intent of the committed session, as the installer fills it in. */
   Intent status(int status) {
      // Waits for the single commit, then takes session 0 as that commit's session.
      Phone.await(() -> RecordingSession.committed.size() == 1);
      installer().setSessionSucceeds(phone.activity.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId());
      // The next started activity is taken as the installer's status intent, and the status code
      // is added as EXTRA_STATUS.
      return shadowOf(phone.activity).getNextStartedActivity().putExtra(PackageInstaller.EXTRA_STATUS, status);
   }

   long downloads() {
      // backend.requests records every request as "METHOD path", so this counts APK fetches.
      return backend.requests.stream().filter(r -> r.startsWith("GET /app/")).count();
   }

   @Test
   public void downloadsChecksInstallsAndReportsDone() {
      allowInstalls(true);
      bridge.update(update("/app/wentread-1.18.apk", sha));
      Phone.script(state("{\"state\":\"install\"}"));
      assertTrue(Phone.sent(state("{\"state\":\"download\",\"pct\":100}")));
      Intent done = status(PackageInstaller.STATUS_SUCCESS);
      assertArrayEquals(apk, RecordingSession.committed.get(0));
      assertEquals(MainActivity.ACTION_INSTALL_STATUS, done.getAction());
      phone.controller.newIntent(done);
      assertTrue(Phone.sent(state("{\"state\":\"done\"}")));
   }

   @Test
   public void waitsForTheInstallPermissionAndReusesTheWaitingFile() {
      allowInstalls(false);
      bridge.update(update("/app/wentread-1.18.apk", sha));
      Phone.script(state("{\"state\":\"permission\"}"));
      Intent settings = shadowOf(phone.activity).getNextStartedActivity();
      assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
      assertEquals("package:com.ixnoren.wentread", settings.getDataString());
      phone.controller.pause().resume();
      // Coming back from settings still without permission must not start an install.
      assertFalse(Phone.sent("install"));

      bridge.update(update("/app/wentread-1.18.apk", sha));
      Phone.await(() -> RecordingWebView.scripts.stream().filter(s -> s.contains("permission")).count() == 2);
      // The second update found the already downloaded file, so there was still only one fetch.
      assertEquals(1, downloads());
      phone.controller.pause();
      allowInstalls(true);
      phone.controller.resume();
      assertTrue(Phone.sent(state("{\"state\":\"install\"}")));
      Phone.await(() -> RecordingSession.committed.size() == 1);
      assertEquals(1, downloads());
   }

   @Test
   public void badDigestAndFailedDownloadsGiveErrors() {
      allowInstalls(true);
      String net = state("{\"state\":\"error\",\"error\":\"net\"}");
      // Replacing the first byte of the expected digest makes the check fail, and the file must
      // then be gone from the cache.
      bridge.update(update("/app/wentread-1.18.apk", "00" + sha.substring(2)));
      Phone.script(state("{\"state\":\"error\",\"error\":\"sha\"}"));
      assertFalse(new File(phone.activity.getCacheDir(), "update.apk").exists());
      // Each of these must give the net error: /api/me without a token gets 401, a missing file
      // gets 404, and "{url:" is not valid JSON.
      for (String json : new String[]{update("/api/me", sha), update("/app/missing.apk", sha), "{url:"}) {
         RecordingWebView.scripts.clear();
         bridge.update(json);
         Phone.script(net);
      }
      // With the server stopped, the connection fails, which also gives net and no commit.
      backend.stop();
      RecordingWebView.scripts.clear();
      bridge.update(update("/app/wentread-1.18.apk", sha));
      Phone.script(net);
      assertTrue(RecordingSession.committed.isEmpty());
   }

   @Test
   public void installerStatusesGiveConfirmOrErrorAndOtherMarksChangeNothing() {
      allowInstalls(true);
      bridge.update(update("/app/wentread-1.18.apk", sha));
      Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
      // On pending user action the app reports confirm and starts the intent carried in
      // EXTRA_INTENT.
      phone.controller.newIntent(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
      assertTrue(Phone.sent(state("{\"state\":\"confirm\"}")));
      assertEquals(confirm.getAction(), shadowOf(phone.activity).getNextStartedActivity().getAction());

      // Built by hand with the activity's current install mark, the same way the installer would
      // return it.
      Intent failed = new Intent(phone.activity, MainActivity.class).setAction(MainActivity.ACTION_INSTALL_STATUS)
            .putExtra("wr_mark", phone.activity.getInstallMark())
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE");
      phone.controller.newIntent(failed);
      assertTrue(Phone.sent(state("{\"state\":\"error\",\"error\":\"install\",\"detail\":\"INSTALL_FAILED_UPDATE_INCOMPATIBLE\"}")));

      RecordingWebView.scripts.clear();
      // A status carrying a different mark, here with status 0, must send no script at all.
      phone.controller.newIntent(failed.putExtra("wr_mark", "other").putExtra(PackageInstaller.EXTRA_STATUS, 0));
      assertFalse(Phone.sent("__went"));
   }

   @Test
   public void otherHostsAndASecondUpdateStartNoDownload() {
      allowInstalls(true);
      bridge.update(update("/app/wentread-1.18.apk", sha));
      // A second call while the first is still running must not start another download.
      bridge.update(update("/app/wentread-1.18.apk", sha));
      Phone.await(() -> RecordingSession.committed.size() == 1);
      assertEquals(1, downloads());

      // Once the page is on another origin, update calls from the bridge are ignored.
      phone.open("https://elsewhere.example/");
      RecordingWebView.scripts.clear();
      bridge.update(update("/app/wentread-1.18.apk", sha));
      assertFalse(Phone.sent("__went"));
      assertEquals(1, downloads());
   }
}
