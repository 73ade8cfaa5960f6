/*
 * Talks to a JSON HTTP API. request makes one blocking call and turns every outcome, including
 * failures, into an ApiResponse. sendAsync queues work on a shared pool of three threads. Each
 * call sends the cached user agent, the device id and, once stored, the device key. registerDevice
 * stores the key and flags the server returns, which later calls then send.
 */
package app.web

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebSettings
import androidx.core.app.NotificationManagerCompat
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

object ApiClient {
    /**
     * Filled lazily by getUserAgent and volatile so pool threads see it; racing threads may each
     * build it.
     */
    @Volatile var userAgent: String? = null
    @JvmField val executor: ExecutorService = Executors.newFixedThreadPool(3)
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Only the application context reaches the queued task, so an Activity passed in is not kept
     * by it.
     */
    @JvmStatic fun sendAsync(ctx: Context, method: String, path: String, json: JSONObject?, callback: ((Any?) -> Any?)?) {
        val app = ctx.applicationContext
        executor.execute(PostRequest(app, method, path, json, callback))
    }

    @JvmStatic fun request(ctx: Context, method: String, path: String, json: JSONObject? = null): ApiResponse {
        var conn: HttpURLConnection? = null
        try {
            // The base URL is read from a system property on each call; path is appended as is, so
            // it needs a leading slash.
            conn = URL(System.getProperty("valrodex.api", "https://service.example/api/v1") + path).openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = method
                connectTimeout = 15000
                readTimeout = 15000
                // A 3xx response is returned to the caller with its own code rather than followed.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", getUserAgent(ctx))
                setRequestProperty("X-Example-Device", AppPrefs.getDeviceId(ctx))
                val devKey = AppPrefs.getDeviceKey(ctx)
                // The key header is left out until registration has stored a non-empty key.
                if (devKey.isNotEmpty()) setRequestProperty("X-Example-Device-Key", devKey)
                if (json != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Writing the body sends the headers, so every header must be set before this.
                    outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
                }
            }

            val code = conn.responseCode
            // errorStream may be null; the ?: below turns that into an empty body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.use { ins ->
                val buf = ByteArrayOutputStream()
                val tmp = ByteArray(8192)
                var total = 0
                // Stop reading once roughly 2 MB have been received
                while (true) {
                    val n = ins.read(tmp)
                    if (n < 0 || total > 2_000_000) break
                    buf.write(tmp, 0, n)
                    total += n
                }
                buf.toString("UTF-8")
            } ?: ""

            val obj = try {
                // Arrays, plain text and malformed JSON all give a null body but keep the status
                // code.
                if (body.trim().startsWith("{")) JSONObject(body) else null
            } catch (_: Exception) { null }

            return ApiResponse(code, obj)
        } catch (e: Throwable) {
            // Timeouts, network errors and bad URLs come back as code 0 with no body instead of
            // being thrown.
            return ApiResponse(0, null)
        } finally {
            conn?.disconnect()
        }
    }

    @JvmStatic fun registerDevice(ctx: Context) {
        val app = ctx.applicationContext
        val body = JSONObject()
            .put("token", AppPrefs.getFcmToken(app))
            .put("brand", Build.MANUFACTURER ?: "")
            .put("model", Build.MODEL ?: "")
            .put("os", Build.VERSION.RELEASE ?: "")
            .put("version", "3.0.1")
            .put("permission", NotificationManagerCompat(app).areNotificationsEnabled())
            .put("prefs", AppPrefs.getCategoryFlags(app))
        sendAsync(app, "POST", "/app/register", body) { r ->
            // The answer holds what the app reads later: the device key, whether the device is
            // linked to an account, and whether the server keeps a push token for it.
            val answer = (r as ApiResponse).body
            // If the answer has no key, the stored one is kept; missing linked and fcm become
            // false.
            if (r.code == 200 && answer != null) AppPrefs.getPrefs(app).edit()
                .putString("device_key", answer.optString("key", AppPrefs.getDeviceKey(app)))
                .putBoolean("linked", answer.optBoolean("linked"))
                .putBoolean("server_fcm", answer.optBoolean("fcm"))
                .apply()
            Unit
        }
    }

    @JvmStatic fun getUserAgent(ctx: Context): String {
        val cached = userAgent
        if (cached != null) return cached
        // If getDefaultUserAgent throws, a minimal agent with the Android release is used.
        val base = try { WebSettings.getDefaultUserAgent(ctx) } catch (e: Throwable) { "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE})" }
        val full = "$base ExampleApp/3.0.1"
        userAgent = full
        return full
    }

    @JvmStatic fun isNewerVersion(version: String): Boolean {
        // Each part keeps only its digits, so "1-beta" counts as 1 and a part with no digits
        // counts as 0.
        val current = "3.0.1".split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val newer = version.split('.').map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val max = maxOf(current.size, newer.size)
        for (i in 0 until max) {
            val c = current.getOrElse(i) { 0 }
            val n = newer.getOrElse(i) { 0 }
            if (c != n) return c < n
        }
        return false
    }
}
