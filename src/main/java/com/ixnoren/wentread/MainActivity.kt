/*
 * Hosts a single WebView whose page drives the app through a JavaScript bridge and receives every
 * platform result as a call on a `window.__went` handler (speech, auth, update). Each incoming
 * intent is first checked as a package-installer status; if it is not one, it is tried as an auth
 * deep link. Speech capture keeps one recognizer and one outstanding request id, and every request
 * is settled through sendSpeechResult. Updates flow from startUpdate (reuse or download) to
 * startInstall (wait for the unknown-sources permission, resumed in onResume) to installApk, whose
 * commit result returns as a new intent. apiRequest and downloadTo do blocking HTTP against
 * ORIGIN.
 */
package com.ixnoren.wentread

import app.ApkInstaller
import app.ChromeClient
import app.HttpResult
import app.JsBridge
import app.LambdaLabel
import app.LoginRequest
import app.PageTask
import app.SpeechListener
import app.UpdateDownload
import app.WebClient
import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import prefs.LazyPrefs

/**
 * Single-WebView shell. No view/menu/navigation code lives here: all chrome is HTML and
 * reaches the platform only through [JsBridge]. Hardware back moves through WebView history.
 */
class MainActivity : Activity() {

  companion object {
    /**
     * Base for every backend and download URL; apiRequest and downloadTo only append a path
     * prefix-checked against it.
     */
    val ORIGIN: String get() = System.getProperty("wentread.origin", "https://library.example")
    /**
     * Page loaded on a fresh start; a recreated activity restores its WebView state instead.
     */
    const val LOADING_URL = "https://read.local/index.html"
    /**
     * Action set on the installer status PendingIntent, by which handleInstallStatus recognizes
     * commit results.
     */
    const val ACTION_INSTALL_STATUS = "com.ixnoren.wentread.INSTALL_STATUS"
    const val KEY_TOKEN = "token"
    /**
     * handleAuthIntent reads the stored verifier and state and removes both once a returning link
     * matches them.
     */
    const val KEY_VERIFIER = "pkce_v"
    const val KEY_STATE = "pkce_s"

    /**
     * Distinct codes let onRequestPermissionsResult and onActivityResult tell native speech,
     * in-page audio capture and the file chooser apart.
     */
    const val REQ_AUDIO = 7
    const val REQ_WEB_AUDIO = 8
    const val REQ_FILE_CHOOSER = 9

    /**
     * Maps a lowercase file extension to its content type.
     */
    @JvmField val mimeTypes: LinkedHashMap<String, String> = linkedMapOf(
      "html" to "text/html", "js" to "text/javascript", "css" to "text/css",
      "json" to "application/json", "woff2" to "font/woff2", "svg" to "image/svg+xml",
      "png" to "image/png", "webp" to "image/webp", "txt" to "text/plain",
      "webmanifest" to "application/manifest+json"
    )

    /** Installs the already downloaded APK when it matches [update]'s digest, else fetches it. */
    @JvmStatic
    fun startUpdate(activity: MainActivity, update: JSONObject) {
      // While a download is in flight, further calls are ignored, so repeated calls start no
      // second UpdateDownload thread.
      if (activity.downloading) return
      val apk = activity.pendingApk
      // Reuse needs the file to still exist and to have been downloaded for the same digest this
      // update names; an update with a different sha256 forces a fresh download.
      if (apk != null && apk.exists() && activity.apkSha256 == update.optString("sha256")) {
        // Cleared before installing, so onResume cannot start a second install of the same file.
        activity.pendingApk = null
        activity.startInstall(apk)
      } else {
        activity.downloading = true
        Thread(UpdateDownload(activity, update)).start()
      }
    }

    /** Lowercase hex SHA-256 of the file's contents. */
    @JvmStatic
    fun sha256(file: File): String {
      // Reads in 64 KiB chunks, so a large APK is never held in memory whole.
      val digest = MessageDigest.getInstance("SHA-256")
      FileInputStream(file).use { input ->
        val buf = ByteArray(64 * 1024)
        while (true) {
          val n = input.read(buf)
          if (n < 0) break
          digest.update(buf, 0, n)
        }
      }
      // Each byte formats as two lowercase hex digits (byte -1 becomes "ff"), so 32 digest bytes
      // yield 64 characters.
      return digest.digest().joinToString("") { "%02x".format(it) }
    }

  }

  /**
   * Runs LoginRequest off the main thread; after shutdown in onDestroy, no new tasks are accepted.
   */
  @JvmField val executor: ExecutorService = Executors.newFixedThreadPool(2)
  lateinit var webView: WebView

  /** The in-flight speech capture: the page's requestId, and the live recognizer. */
  @JvmField var speechRecognizer: SpeechRecognizer? = null
  var pendingAudio: Pair<Int, String>? = null  // requestId, lang -- awaiting mic permission
  /**
   * Id of the request the live recognizer serves; it is null once settled, so sendSpeechResult
   * answers each request once.
   */
  @JvmField var speechRequestId: Int? = null

  /**
   * Set first thing in onDestroy, before the executor, recognizer and WebView are torn down.
   */
  @JvmField var destroyed = false
  /**
   * Lazy, because the Context is not attached yet while the activity is being constructed.
   */
  private val lazyPrefs = LazyPrefs(LambdaLabel(this))
  val prefs: SharedPreferences @JvmName("prefs") get() = lazyPrefs.getPreferences() as SharedPreferences

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    webView = WebView(this)
    webView.apply {
      setBackgroundColor(0xFF0B1012.toInt())
      with(settings) {
        javaScriptEnabled = true
        domStorageEnabled = true
        // Blocks file and content URLs; the page itself comes over https.
        allowFileAccess = false
        allowContentAccess = false
        // Lets the page start media without a user tap.
        mediaPlaybackRequiresUserGesture = false
        // Pins text scaling, so the system font size does not rescale the page's layout.
        textZoom = 100
      }
      // Exposes JsBridge to page scripts as `window.WentNative`; page-to-platform calls enter
      // there.
      addJavascriptInterface(JsBridge(this@MainActivity), "WentNative")
      webChromeClient = ChromeClient(this@MainActivity)
      webViewClient = WebClient(this@MainActivity)
    }
    setContentView(webView)

    // Restoring keeps the page history after recreation instead of reloading LOADING_URL.
    if (savedInstanceState != null) webView.restoreState(savedInstanceState)
    else webView.loadUrl(LOADING_URL)

    // Intents are handled only on a fresh start; otherwise recreation would process the same
    // launch intent a second time.
    if (savedInstanceState == null && !handleInstallStatus(intent)) handleAuthIntent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Only one handler acts on an intent: an install status is never also treated as an auth link.
    if (!handleInstallStatus(intent)) handleAuthIntent(intent)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    webView.saveState(outState)
  }

  override fun onResume() {
    super.onResume()
    webView.onResume()
    // The user comes back from the unknown-sources settings with the permission now granted:
    // carry straight on into the install they asked for.
    val apk = pendingApk
    if (apk != null && packageManager.canRequestPackageInstalls()) {
      pendingApk = null
      startInstall(apk)
    }
  }

  override fun onPause() {
    super.onPause()
    // Backgrounding: settle the page's pending speech request before cancelling the recognizer.
    val id = speechRequestId
    // Answers the page with a failure first, which also clears speechRequestId.
    if (id != null) sendSpeechResult(
      id, JSONObject().put("ok", false).put("error", "Приложение свёрнуто")
    )
    // cancel keeps the recognizer object; it is destroyed by the next startSpeech or in onDestroy.
    speechRecognizer?.cancel()
    webView.onPause()
  }

  override fun onDestroy() {
    destroyed = true
    // Queued tasks may still finish, but no new ones are accepted.
    executor.shutdown()
    speechRecognizer?.destroy()
    webView.destroy()
    super.onDestroy()
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    if (webView.canGoBack()) webView.goBack()
    else super.onBackPressed()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == REQ_FILE_CHOOSER) {
      // A cancelled or empty pick passes null, which still releases the page's chooser; the
      // callback is single-use and is dropped afterwards.
      val uri = if (resultCode == RESULT_OK && data != null) data.data else null
      fileChooserCallback?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
      fileChooserCallback = null
      return
    }
    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onRequestPermissionsResult(
    requestCode: Int, permissions: Array<out String>, grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // An in-page audio capture: answer the page's pending request with the OS-level result.
    if (requestCode == REQ_WEB_AUDIO) {
      // A result with no pending request is dropped.
      val req = pendingPermissionRequest ?: return
      pendingPermissionRequest = null
      // Only the first result is checked, since exactly one permission was requested.
      if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        req.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) else req.deny()
      return
    }
    if (requestCode != REQ_AUDIO) return
    // The stored request is resumed through startSpeech or failed with code 9; a result with
    // nothing pending is ignored.
    val (id, lang) = pendingAudio ?: return
    pendingAudio = null
    val granted = grantResults.isNotEmpty() &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED
    if (!granted)
      sendSpeechResult(
        id,
        JSONObject().put("ok", false)
          .put("error", "Нет доступа к микрофону").put("code", 9)
      )
    else startSpeech(id, lang)
  }

  // ── In-page capture and file chooser ──────────────────────────────

  @JvmField var pendingPermissionRequest: PermissionRequest? = null
  @JvmField var fileChooserCallback: ValueCallback<Array<Uri>>? = null

  // ── Page messaging ────────────────────────────────────────────────

  /** Runs [script] in the page on the main thread. */
  fun evaluate(script: String) {
    // Safe to call from any thread: runOnUiThread runs at once on the main thread and posts
    // otherwise.
    runOnUiThread(PageTask(0, this, script))
  }

  // ── Speech ────────────────────────────────────────────────────────

  fun sendSpeechResult(id: Int, result: JSONObject) {
    // Clears the tracked id only when it matches, so settling an older request leaves a newer one
    // tracked.
    if (speechRequestId == id) speechRequestId = null
    // The JSON is passed as a quoted JS string, so id 3 with {"ok":false} becomes
    // `__went.speech(3,"{\"ok\":false}")`. Each guard avoids a script error when a handler is
    // absent.
    evaluate(
      "window.__went&&window.__went.speech&&window.__went.speech(" + id + "," +
        JSONObject.quote(result.toString()) + ")"
    )
  }

  /** Starts recognition for the page's request [id]; asks for the microphone first if needed. */
  fun startSpeech(id: Int, lang: String) {
    if (checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
      // Only one request can wait: an earlier one still awaiting the answer is settled as stopped.
      val waiting = pendingAudio
      if (waiting != null && waiting.first != id) {
        sendSpeechResult(waiting.first, JSONObject().put("ok", false).put("error", "Остановлено"))
      }
      pendingAudio = Pair(id, lang)
      requestPermissions(arrayOf("android.permission.RECORD_AUDIO"), REQ_AUDIO)
      return
    }
    // A different request still in flight is settled as stopped.
    val current = speechRequestId
    if (current != null && current != id) {
      sendSpeechResult(current, JSONObject().put("ok", false).put("error", "Остановлено"))
    }
    // The previous recognizer is destroyed before a new one is created, so at most one listens.
    speechRecognizer?.destroy()
    val recognizer = SpeechRecognizer.createSpeechRecognizer(this)
    speechRecognizer = recognizer
    speechRequestId = id
    recognizer.setRecognitionListener(SpeechListener(this, id, Ref.LongRef()))
    val intent = Intent("android.speech.action.RECOGNIZE_SPEECH").apply {
      putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
      putExtra("android.speech.extra.LANGUAGE", lang)
      putExtra("android.speech.extra.LANGUAGE_PREFERENCE", lang)
      // Restricts recognition to lang; up to three alternatives are returned, with partial results
      // along the way.
      putExtra("android.speech.extra.ONLY_RETURN_LANGUAGE_PREFERENCE", true)
      putExtra("android.speech.extra.MAX_RESULTS", 3)
      putExtra("android.speech.extra.PARTIAL_RESULTS", true)
      putExtra("calling_package", packageName)
      // Input ends after 2 s of silence and counts as possibly complete after 1.5 s.
      putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 2000L)
      putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 1500L)
    }
    recognizer.startListening(intent)
  }

  // ── Login ─────────────────────────────────────────────────────────

  /** Pull the session out of a returning `auth` deep link. A result that cannot be matched
   *  to the stored login state is reported to the page as a failed login. */
  fun handleAuthIntent(intent: Intent?) {
    val uri = intent?.data ?: return
    // Only links with this scheme and the auth host are handled; anything else is left untouched.
    if (uri.scheme != "com.ixnoren.wentread" || uri.host != "auth") return
    val code = uri.getQueryParameter("code")
    val verifier = prefs.getString(KEY_VERIFIER, null)
    // Requires a non-empty code, a stored verifier and a state equal to the stored one.
    if (!code.isNullOrEmpty() && verifier != null &&
      uri.getQueryParameter("state") == prefs.getString(KEY_STATE, null)
    ) {
      // Removed before the exchange, so the same verifier and state cannot be matched again.
      prefs.edit().remove(KEY_VERIFIER).remove(KEY_STATE).apply()  // single-use
      executor.execute(LoginRequest(code, verifier, this))
      return
    }
    // The page is only pinged with no arguments; the failure waits in pendingAuthResult.
    pendingAuthResult = JSONObject().put("ok", false).put("error", "state").toString()
    evaluate("window.__went&&window.__went.auth&&window.__went.auth()")
  }

  /**
   * Volatile because it is shared across threads.
   */
  @JvmField @Volatile var pendingAuthResult: String? = null

  // ── Auto-update ───────────────────────────────────────────────────

  /** Marks install sessions started by this instance, so a commit result can be attributed
   *  to them and any other one ignored. Random and in-memory only. */
  val installMark = UUID.randomUUID().toString()

  @JvmField @Volatile var pageHost: String? = null
  /**
   * Volatile because it is set on the main thread and may be read or cleared from other threads.
   */
  @JvmField @Volatile var downloading = false
  /**
   * An APK waiting for the install permission, or kept for reuse by startUpdate.
   */
  var pendingApk: File? = null

  /** The digest that [pendingApk] was downloaded for. */
  @JvmField var apkSha256: String? = null

  /** Handles the package installer's commit result; false when [intent] is not one. */
  fun handleInstallStatus(intent: Intent?): Boolean {
    // Returning false lets the caller try the intent as an auth link.
    if (intent == null || intent.action != ACTION_INSTALL_STATUS) return false
    // A status carrying another mark (for example, from an earlier process) is consumed but
    // ignored.
    if (intent.getStringExtra("wr_mark") != installMark) return true
    // A missing status falls to the else branch and is reported as an install error.
    when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)) {
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        val confirm: Intent? = if (Build.VERSION.SDK_INT >= 33) {
          intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
          @Suppress("DEPRECATION")
          intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }
        // Opens the system confirmation screen; the page is told it is waiting on the user.
        if (confirm != null) startActivity(confirm)
        pushUpdateState(JSONObject().put("state", "confirm"))
      }
      PackageInstaller.STATUS_SUCCESS -> pushUpdateState(JSONObject().put("state", "done"))
      else -> pushUpdateState(
        JSONObject().put("state", "error").put("error", "install")
          .put("detail", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "")
      )
    }
    return true
  }

  /** Installs [apk] once the user allows installs from this app; until then it waits in [pendingApk]. */
  fun startInstall(apk: File) {
    if (!packageManager.canRequestPackageInstalls()) {
      pendingApk = apk
      pushUpdateState(JSONObject().put("state", "permission"))
      // If the settings screen cannot be opened, the page gets a settings error and the APK stays
      // pending.
      try {
        startActivity(
          Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:$packageName"))
        )
      } catch (_: Exception) {
        pushUpdateState(JSONObject().put("state", "error").put("error", "settings"))
      }
      return
    }
    pushUpdateState(JSONObject().put("state", "install"))
    Thread(ApkInstaller(this, apk, 0)).start()
  }

  /** Writes [apk] into a package installer session and commits it; the result comes back
   *  through [handleInstallStatus]. */
  fun installApk(apk: File) {
    val installer = packageManager.packageInstaller
    // Installs a full package for this app's own package name.
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    params.setAppPackageName(packageName)
    val session = installer.openSession(installer.createSession(params))
    session.use { s ->
      s.openWrite("wentread.apk", 0L, apk.length()).use { out ->
        FileInputStream(apk).use { input -> input.copyTo(out) }
        s.fsync(out)
      }
      // The status intent targets this activity and carries installMark, so the result comes back
      // through onNewIntent or onCreate.
      val status = Intent(this, MainActivity::class.java)
        .setAction(ACTION_INSTALL_STATUS).putExtra("wr_mark", installMark)
      // FLAG_MUTABLE on API 31+ lets the installer add its status extras; FLAG_UPDATE_CURRENT
      // refreshes the extras of an existing PendingIntent with request code 7.
      val flags = PendingIntent.FLAG_UPDATE_CURRENT or
        (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
      s.commit(PendingIntent.getActivity(this, 7, status, flags).intentSender)
    }
  }

  // ── Plain backend access ──────────────────────────────────────────

  /** One request to the backend's /api/; any failure on the way yields status 0. */
  fun apiRequest(method: String, path: String, body: String, auth: Boolean): HttpResult {
    // Rejects other paths and methods with 400 before any network use; for example, "/app/x" gives
    // 400.
    if (!path.startsWith("/api/") || method !in setOf("GET", "PUT", "POST", "DELETE")) {
      return HttpResult(400, "")
    }
    var conn: HttpURLConnection? = null
    try {
      val c = URL(ORIGIN + path).openConnection() as HttpURLConnection
      conn = c
      c.requestMethod = method
      c.connectTimeout = 8_000
      // AI calls get a three-minute read timeout; others get thirty seconds.
      c.readTimeout = if (path.startsWith("/api/ai/")) 180_000 else 30_000
      c.useCaches = false
      c.setRequestProperty("X-Went", "1")
      c.setRequestProperty("Accept", "application/json")
      if (auth) {
        val token = prefs.getString(KEY_TOKEN, null)
        // Without a stored token, the call goes out unauthenticated.
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
      }
      if (body.isNotEmpty()) {
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
      }
      val code = c.responseCode
      // The server may hand out a refreshed token on authenticated calls.
      val refreshed = c.getHeaderField("X-Went-Token")
      // A refreshed token is stored only for authenticated calls, and only at 20 to 600
      // characters.
      if (refreshed != null && auth && refreshed.length in 20..600) {
        prefs.edit().putString(KEY_TOKEN, refreshed).apply()
      }
      // Error codes read the error stream, which may be null, giving empty text.
      val stream = if (code < 400) c.inputStream else c.errorStream
      val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
      return HttpResult(code, text)
    } catch (_: Exception) {
      // Any exception, including timeouts, returns status 0.
      return HttpResult(0, "")
    } finally {
      conn?.disconnect()
    }
  }

  // ── Update download ───────────────────────────────────────────────

  fun pushUpdateState(obj: JSONObject) {
    evaluate("window.__went&&window.__went.update&&window.__went.update(" + JSONObject.quote(obj.toString()) + ")")
  }

  fun downloadTo(url: String, dst: File, total: Long) {
    // Throws IllegalArgumentException("path") for URLs outside /app/.
    require(url.startsWith("/app/")) { "path" }
    val conn = URL(ORIGIN + url).openConnection() as HttpURLConnection
    try {
      conn.connectTimeout = 10_000; conn.readTimeout = 20_000
      if (conn.responseCode != 200) throw IOException("http ${conn.responseCode}")
      // A positive total is preferred; otherwise Content-Length is used. If that is unknown (-1),
      // progress stays at 0.
      val len = if (total > 0) total else conn.contentLengthLong
      conn.inputStream.use { input ->
        FileOutputStream(dst).use { out ->
          val buf = ByteArray(64 * 1024); var got = 0L; var pct = -1
          while (true) {
            val n = input.read(buf); if (n < 0) break
            out.write(buf, 0, n); got += n
            // With len 1000 and got 250, p is 25; an update is pushed only when the percentage
            // changes.
            val p = if (len > 0) (100 * got / len).toInt() else 0
            if (p != pct) {
              pushUpdateState(JSONObject().put("state", "download").put("pct", p))
              pct = p
            }
          }
        }
      }
    } finally { conn.disconnect() }
  }

}
