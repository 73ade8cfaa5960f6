/*
 * The app's preferences, kept in the file "valrodex": the category toggles, quiet hours, the
 * device's id and server key, the push token, the colours, each conversation's history, the
 * recently viewed ads and the server's config.
 */
package app.web

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Calendar
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AppPrefs {
    /** The categories a user can switch off: every one of Notifier.categoryLabels but "quiet". */
    @JvmField val categories: List<String> = Notifier.categoryLabels.keys.filter { it != "quiet" }

    @JvmStatic fun getPrefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("valrodex", Context.MODE_PRIVATE)

    /** A category is on until the user switches it off. */
    @JvmStatic fun isCategoryEnabled(ctx: Context, cat: String): Boolean = getPrefs(ctx).getBoolean("cat_$cat", true)

    @JvmStatic fun getCategoryFlags(ctx: Context): JSONObject =
        JSONObject().apply { categories.forEach { put(it, isCategoryEnabled(ctx, it)) } }

    /**
     * Quiet from "quiet_from" o'clock until "quiet_to" o'clock, 23 to 7 unless set. A start later
     * than the end spans midnight: 23 to 7 is quiet at 23:30 and at 06:59, not at 07:00.
     */
    @JvmStatic fun isQuietHours(ctx: Context): Boolean {
        val p = getPrefs(ctx)
        if (!p.getBoolean("quiet", true)) return false
        val from = p.getInt("quiet_from", 23)
        val to = p.getInt("quiet_to", 7)
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return if (from <= to) hour in from until to else hour >= from || hour < to
    }

    /** Made once, on first use, and kept. */
    @JvmStatic fun getDeviceId(ctx: Context): String = synchronized(this) {
        val p = getPrefs(ctx)
        p.getString("device_id", null) ?: UUID.randomUUID().toString().also { p.edit().putString("device_id", it).apply() }
    }

    /** Empty until the server's register answer gives one. */
    @JvmStatic fun getDeviceKey(ctx: Context): String = getPrefs(ctx).getString("device_key", "") ?: ""

    @JvmStatic fun getFcmToken(ctx: Context): String = getPrefs(ctx).getString("fcm_token", "") ?: ""

    /** The brand's colours are BackgroundGradient's spots: its green, and its amber as the accent. */
    @JvmStatic fun getBrandColor(ctx: Context): Int = 0xFF0B7A66.toInt()

    @JvmStatic fun getAccentColor(ctx: Context): Int = 0xFFF59E0B.toInt()

    @JvmStatic fun getPageColor(ctx: Context): Int = if (isDarkMode(ctx)) 0xFF12161C.toInt() else 0xFFF7F8FA.toInt()

    @JvmStatic fun isDarkMode(ctx: Context): Boolean =
        (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    @JvmStatic fun getConversation(ctx: Context, conv: String): JSONArray = readArray(ctx, "conv_$conv")

    /** Adds {s, t, ts, me} to the conversation, which keeps its last 25 messages. */
    @JvmStatic fun appendConversationMessage(ctx: Context, conv: String, sender: String, text: String, ts: Long, me: Boolean) {
        synchronized(this) {
            val history = getConversation(ctx, conv)
                .put(JSONObject().put("s", sender).put("t", text).put("ts", ts).put("me", me))
            while (history.length() > 25) history.remove(0)
            getPrefs(ctx).edit().putString("conv_$conv", history.toString()).apply()
        }
    }

    @JvmStatic fun markOnboarded(ctx: Context) {
        getPrefs(ctx).edit().putBoolean("onboarded", true).apply()
    }

    /** The ads WebBridge.recent stored, newest first. */
    @JvmStatic fun getRecent(ctx: Context): JSONArray = readArray(ctx, "recent")

    /** The app part of the server's /config answer, as MainCallback stored it. */
    @JvmStatic fun getConfig(ctx: Context): JSONObject =
        try { JSONObject(getPrefs(ctx).getString("config", null) ?: "{}") } catch (_: Exception) { JSONObject() }

    private fun readArray(ctx: Context, key: String): JSONArray =
        try { JSONArray(getPrefs(ctx).getString(key, null) ?: "[]") } catch (_: Exception) { JSONArray() }
}
