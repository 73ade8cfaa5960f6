/*
 * Turns incoming data maps into system notifications. handleNotification picks a category, drops
 * ids it has already seen, and then either hands a payload to the open activity or posts a
 * notification. For chat, the message is stored in the conversation first, because
 * showChatNotification rebuilds the whole thread from that stored history. General notifications
 * get a title, an expanded body, an optional downloaded image and a read action. Links pass
 * through sanitizeUrl. Request codes come from conversation keys or id hashes, so each
 * notification keeps its own pending intents.
 */
package app.web

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.graphics.drawable.IconCompat
import app.web.util.FontHolder
import ir.valrodex.app.ActionReceiver
import ir.valrodex.app.MainActivity
import ir.valrodex.app.R
import tasks.BackgroundTask
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * مرکز ارسال نوتیفیکیشن — MessagingStyle با ورودی جواب، آواتار، گروه‌بندی و ساعت سکوت.
 */
object Notifier {
    /**
     * A LinkedHashMap keeps insertion order, so iterating it always yields these labels in the
     * order written here.
     */
    @JvmField val categoryLabels = linkedMapOf(
        "chat" to "چت و پیام خریدارها",
        "ads" to "وضعیت آگهی‌ها",
        "pay" to "پرداخت و کیف پول",
        "saved" to "آگهی‌های تازه‌ی جستجوهای من",
        "account" to "حساب و کسب‌وکار",
        "promo" to "پیشنهادها و خبرها",
        "quiet" to "ساعت سکوت (بی‌صدا)"
    )

    /** آواتار دایره‌ای از یک حرف، با گرادیان برند */
    fun createAvatarBitmap(ctx: Context, text: String): Bitmap {
        // Draws a 128-pixel square with a diagonal gradient from the brand colour at the top left
        // to the accent colour at the bottom right. The circle of radius 64 fills the square, so
        // the corners stay transparent.
        val size = 128f
        val bmp = Bitmap.createBitmap(size.toInt(), size.toInt(), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.shader = LinearGradient(0f, 0f, size, size, AppPrefs.getBrandColor(ctx), AppPrefs.getAccentColor(ctx), Shader.TileMode.CLAMP)
        c.drawCircle(size / 2, size / 2, size / 2, p)

        // فونت پررنگ فقط یک بار از assets بارگذاری می‌شود
        if (FontHolder.boldTypeface == null) {
            // A failed load stores null, so the null check above retries loading on every later
            // call.
            FontHolder.boldTypeface = try {
                Typeface.createFromAsset(ctx.assets, "app/fonts/Vazirmatn-Bold.ttf")
            } catch (_: Throwable) { null }
        }
        val bold = FontHolder.boldTypeface
        val t = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 60f
            textAlign = Paint.Align.CENTER
            typeface = bold ?: Typeface.DEFAULT_BOLD
        }
        // تراز عمودی دقیق
        val y = size / 2 - (t.descent() + t.ascent()) / 2
        // Only the first character is drawn. Empty text, or text whose first character is a space
        // such as " A", draws a bullet instead.
        c.drawText(text.take(1).ifBlank { "•" }, size / 2, y, t)
        return bmp
    }

    /**
     * A null url opens the site home. The request code is notifId, so each notification has its
     * own intent. FLAG_UPDATE_CURRENT replaces the extras when the same code is reused, and
     * SINGLE_TOP delivers to an existing top MainActivity instead of creating another one.
     */
    fun buildContentIntent(ctx: Context, url: String?, notifId: Int, conv: String? = null, notice: String? = null): PendingIntent {
        val open = Intent(ctx, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("valrodex_url", url ?: "https://app.example")
            if (conv != null) putExtra("valrodex_conv", conv)
            if (notice != null) putExtra("valrodex_notice", notice)
        }
        return PendingIntent.getActivity(
            ctx, notifId, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** URL امن اعلان: فقط دامنهٔ سایت یا مسیر نسبی سایت */
    fun sanitizeUrl(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // A site-relative path becomes absolute, e.g. "/ad/5" becomes the site origin followed by
        // "/ad/5".
        if (raw.startsWith("/")) return "https://app.example$raw"
        return try {
            val h = Uri.parse(raw).host
            // raw is returned unchanged only when its host matches case-insensitively. A string
            // with no parsable host gives a null host, which never equals the name, so the result
            // is null.
            raw.takeIf { h.equals("app.example", ignoreCase = true) }
        } catch (_: Exception) { null }
    }

    /**
     * ts is in seconds and is scaled to milliseconds, e.g. "12" becomes 12000. A missing or
     * non-numeric value falls back to the current time.
     */
    fun getTimestamp(data: Map<String, String>): Long {
        val ts = data["ts"]?.toLongOrNull()
        return ts?.let { it * 1000 } ?: System.currentTimeMillis()
    }

    /** نمایش یا بروزرسانی اعلان چت با تاریخچهٔ گفتگو */
    fun showChatNotification(
        ctx: Context,
        conv: String,
        sub: String,
        letter: String,
        url: String?,
        replyAllowed: Boolean,
        saveDb: Boolean,
        newOutgoingMsg: String?
    ) {
        if (Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        if (!NotificationManagerCompat(ctx).areNotificationsEnabled()) return

        // A numeric conv is used as is; any other string uses its hash. The mask keeps 26 bits, so
        // the +100000, +100007 and +100008 offsets cannot overflow Int. For example, conv "42"
        // gives nid 100042, reply code 100049 and read code 100050.
        val convKey = (conv.toIntOrNull() ?: conv.hashCode()) and 0x3FFFFFF
        val nid = convKey + 100000

        // ۱. خواندن تاریخچهٔ گفتگو
        val historyArray = AppPrefs.getConversation(ctx, conv)

        // ۲. ساخت استایل پیام‌رسان
        val me = Person().apply {
            mName = "شما"
            mIcon = null
            mUri = null
            mKey = "me"
            mIsBot = false
            mIsImportant = false
        }
        val style = NotificationCompat.MessagingStyle(me)
        if (!sub.isBlank()) {
            style.mConversationTitle = sub
            style.mIsGroupConversation = true
        }

        // Ends up as the sender of the last incoming message. It stays blank if every stored
        // message is the user's own, and then sub is used as the title.
        var title = ""
        // The style's own list is filled in place, so no copy needs to be handed back.
        val messages = style.mMessages
        for (i in 0 until historyArray.length()) {
            // Entries that are not JSON objects are skipped. A blank sender is shown as "کاربر".
            val obj = historyArray.optJSONObject(i) ?: continue
            val isMe = obj.optBoolean("me")
            val sender = obj.optString("s").ifBlank { "کاربر" }
            if (!isMe) title = sender

            val person = if (isMe) null else Person().apply {
                mName = sender
                // The letter argument wins. Otherwise the sender's first character is used, and a
                // new bitmap is drawn for every incoming message.
                mIcon = IconCompat.createWithBitmap(createAvatarBitmap(ctx, if (letter.isBlank()) sender.take(1) else letter))
                mUri = null
                mKey = "u_$sender"
                mIsBot = false
                mIsImportant = false
            }

            // A stored message without ts gets the current time.
            messages.add(NotificationCompat.MessagingStyle.Message(obj.optString("t"), obj.optLong("ts", System.currentTimeMillis()), person))
            // فقط ۲۵ پیام آخر نگه داشته می‌شود
            if (messages.size > 25) messages.removeAt(0)
        }

        // ۳. افزودن پیام جدید فقط در صورت نیاز
        if (newOutgoingMsg != null) {
            // The outgoing text is added after the history with a null person, the same way the
            // user's own stored messages are, and it is under the same 25 cap.
            messages.add(NotificationCompat.MessagingStyle.Message(newOutgoingMsg, System.currentTimeMillis(), null))
            if (messages.size > 25) messages.removeAt(0)
        }

        // Without a url, the conversation's own chat page is opened.
        val targetUrl = url ?: "https://app.example/chat/$conv"
        // The second argument is "quiet" during quiet hours and "chat" otherwise.
        val b = NotificationCompat.Builder(ctx, if (AppPrefs.isQuietHours(ctx)) "quiet" else "chat")
        b.mNotification.icon = R.drawable.ic_chat
        b.mColor = AppPrefs.getBrandColor(ctx)
        b.setStyle(style)
        b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(title.ifBlank { sub })
        b.setLargeIcon(createAvatarBitmap(ctx, if (letter.isBlank()) title.take(1) else letter))
        b.mCategory = "msg"
        b.mPriority = Notification.PRIORITY_HIGH
        // ۱۶: لغو خودکار، ۸: فقط یک بار هشدار
        b.setFlag(Notification.FLAG_AUTO_CANCEL, true)
        // These two lines depend on saveDb, which is false only when this is called with a new
        // outgoing message.
        b.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, !saveDb)
        b.mGroupKey = "valrodex_chat"
        b.mContentIntent = buildContentIntent(ctx, targetUrl, nid, conv)

        // Set under the same condition as above, or whenever quiet hours apply.
        if (!saveDb || AppPrefs.isQuietHours(ctx)) b.mSilent = true

        if (replyAllowed) {
            // The broadcast carries the same conv, sub, letter and url this method received.
            val replyIntent = Intent(ctx, ActionReceiver::class.java).apply {
                action = "ir.valrodex.app.REPLY"; putExtra("valrodex_conv", conv)
                putExtra("sub", sub); putExtra("letter", letter); putExtra("valrodex_url", targetUrl)
            }
            // From API 31 a PendingIntent must state mutable or immutable; before 31, no
            // mutability flag is added.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            // Adding convKey gives each conversation its own reply intent, so FLAG_UPDATE_CURRENT
            // never overwrites another chat's extras.
            val replyPI = PendingIntent.getBroadcast(ctx, 100007 + convKey, replyIntent, flags)
            val ri = RemoteInput(Bundle(), HashSet<String>())
            val replyAction = NotificationCompat.Action.Builder(R.drawable.ic_reply, "پاسخ", replyPI)
            // The list is created only when missing, before ri is added.
            if (replyAction.mRemoteInputs == null) replyAction.mRemoteInputs = ArrayList()
            replyAction.mRemoteInputs.add(ri)
            replyAction.mAllowGeneratedReplies = true
            replyAction.mSemanticAction = Notification.Action.SEMANTIC_ACTION_REPLY
            replyAction.mShowsUserInterface = false
            b.mActions.add(replyAction.build())
        }

        // دکمه «خوانده شد»
        run {
            val readIntent = Intent(ctx, ActionReceiver::class.java).apply {
                action = "ir.valrodex.app.READ"
                putExtra("valrodex_conv", conv)
                // The notification id travels with the broadcast alongside the conversation.
                putExtra("valrodex_nid", nid)
            }
            val pi = PendingIntent.getBroadcast(ctx, convKey + 100008, readIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val readAction = NotificationCompat.Action.Builder(R.drawable.ic_read, "خوانده شد", pi)
            readAction.mSemanticAction = Notification.Action.SEMANTIC_ACTION_MARK_AS_READ
            readAction.mShowsUserInterface = false
            b.mActions.add(readAction.build())
        }

        // A SecurityException at post time is swallowed, so a permission revoked after the check
        // above does not crash the caller.
        try { NotificationManagerCompat(ctx).notify(nid, b.build()) } catch (_: SecurityException) {}
    }

    /** نقطهٔ ورودی اصلی پردازش اعلان‌ها */
    fun handleNotification(context: Context, data: Map<String, String>) {
        val id = data["id"] ?: return
        // An unknown or missing cat becomes "chat" when group is "chat" or conv is present, and
        // "account" otherwise. For example, cat "xyz" with conv "7" becomes "chat".
        val cat = data["cat"]?.takeIf { AppPrefs.categories.contains(it) }
            ?: if (data["group"] == "chat" || data["conv"] != null) "chat" else "account"

        // This returns before dedup, so an id dropped for a disabled category is never recorded as
        // seen.
        if (!AppPrefs.isCategoryEnabled(context, cat)) return

        // Dedup
        synchronized(AppPrefs) {
            if (!id.isBlank()) {
                val prefs = AppPrefs.getPrefs(context)
                val seen = (prefs.getString("seen_ids", "") ?: "").split(',').filter { it.isNotBlank() }.toMutableList()
                if (seen.contains(id)) return
                // Only the last 300 ids are kept, oldest first out. Blank ids skip dedup entirely,
                // and the return above leaves handleNotification itself.
                seen.add(id); while (seen.size > 300) seen.removeAt(0)
                prefs.edit().putString("seen_ids", seen.joinToString(",")).apply()
            }
        }

        // When an activity is current, the payload goes to it instead of the system tray. This
        // branch runs before the permission checks, so it works without notification permission.
        val activity = MainActivity.current
        if (activity != null) {
            val payload = JSONObject().apply {
                // Chat payloads prefer sender over title; both fall back to an empty string.
                put("title", if (cat == "chat") (data["sender"] ?: data["title"] ?: "") else (data["title"] ?: ""))
                put("body", data["body"] ?: "")
                put("url", data["url"] ?: "https://app.example")
                data["conv"]?.let { put("conv", it) }
                data["letter"]?.let { put("letter", it) }
                if (cat == "chat") put("reply", true) else put("icon", "bell")
                if (cat != "chat") data["image"]?.let { put("image", it) }
            }
            activity.runOnUiThread(BackgroundTask(activity, payload, cat, 4))
            // ذخیره در وضعیت اپ‌باز
            if (cat == "chat") {
                // Stored through the same AppPrefs call showChatMessage uses, so the foreground
                // and background paths record the message alike.
                data["conv"]?.let { AppPrefs.appendConversationMessage(context, it, (data["sender"] ?: data["title"] ?: ""), data["body"] ?: "", getTimestamp(data), false) }
            }
            return
        }

        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        if (!NotificationManagerCompat(context).areNotificationsEnabled()) return

        try {
            // A chat without a usable conv is shown as a general notification under the "chat"
            // category.
            if (cat == "chat" && !data["conv"].isNullOrBlank()) showChatMessage(context, data) else showGeneralNotification(context, data, cat)
        } catch (_: SecurityException) {}
    }

    fun showChatMessage(context: Context, data: Map<String, String>) {
        val conv = data["conv"] ?: return
        // A blank or missing sender falls back to title, then to an empty string.
        val sender = data["sender"].let { if (it.isNullOrBlank()) data["title"] ?: "" else it }
        AppPrefs.appendConversationMessage(context, conv, sender, data["body"] ?: "", getTimestamp(data), false)

        // بازسازی اعلان با پیام جدید — بدون ذخیرهٔ تکراری
        showChatNotification(context, conv, data["sub"] ?: "", data["letter"] ?: "", sanitizeUrl(data["url"]), data["reply"] != "0", saveDb = true, newOutgoingMsg = null)
    }

    fun showGeneralNotification(context: Context, data: Map<String, String>, cat: String) {
        // Masking clears the sign bit, so the id is never negative. handleNotification always
        // passes a present id, so "x" applies only to direct callers.
        val nid = (data["id"] ?: "x").hashCode() and 0x7FFFFFFF
        // A blank or missing title shows the app name.
        val title = data["title"].let { if (it.isNullOrBlank()) context.getString(R.string.app_name) else it }
        val body = data["body"] ?: ""
        val url = sanitizeUrl(data["url"])

        val b = NotificationCompat.Builder(context, if (AppPrefs.isQuietHours(context)) "quiet" else cat)
        b.mNotification.icon = R.drawable.ic_notify
        b.mColor = AppPrefs.getBrandColor(context)
        b.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength(title)
        b.mContentText = NotificationCompat.Builder.limitCharSequenceLength(body)
        val bigText = NotificationCompat.BigTextStyle()
        bigText.mBigText = NotificationCompat.Builder.limitCharSequenceLength(body)
        b.setStyle(bigText)
        b.mNotification.`when` = getTimestamp(data)
        b.mShowWhen = true
        b.setFlag(Notification.FLAG_AUTO_CANCEL, true)
        b.mGroupKey = "valrodex_$cat"
        b.mCategory = if (cat == "pay") "status" else "event"
        // "promo" gets -1 and every other category gets 0.
        b.mPriority = if (cat == "promo") Notification.PRIORITY_LOW else Notification.PRIORITY_DEFAULT
        // The notice is the id without a leading "n", e.g. "n15" gives "15". Ids without that
        // prefix pass through unchanged.
        b.mContentIntent = buildContentIntent(context, url, nid, notice = data["id"]?.removePrefix("n"))

        if (AppPrefs.isQuietHours(context)) b.mSilent = true

        var bitmap: Bitmap? = null
        // Image links are sanitized like content links. The download runs synchronously on the
        // calling thread.
        val imgUrl = sanitizeUrl(data["image"])
        if (imgUrl != null) {
            bitmap = downloadBitmap(imgUrl)
        }
        if (bitmap != null) {
            b.setLargeIcon(bitmap)
            if (cat == "ads" || cat == "saved") {
                val picture = NotificationCompat.BigPictureStyle()
                picture.mPictureIcon = IconCompat.createWithBitmap(bitmap)
                picture.mBigLargeIcon = null
                picture.mBigLargeIconSet = true
                picture.mSummaryText = NotificationCompat.Builder.limitCharSequenceLength(body)
                picture.mSummaryTextSet = true
                b.setStyle(picture)
            }
        }

        // دکمه «خوانده شد» فقط برای شناسه‌هایی که با n شروع می‌شوند
        val noticeId = data["id"]
        if (noticeId != null && noticeId.startsWith("n")) {
            val readIntent = Intent(context, ActionReceiver::class.java).apply {
                action = "ir.valrodex.app.READ"
                putExtra("valrodex_notice", noticeId.removePrefix("n"))
                putExtra("valrodex_nid", nid)
            }
            // The notice number and nid let the receiver act on both the notice and this
            // notification.
            val pi = PendingIntent.getBroadcast(context, 1 + nid, readIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            b.mActions.add(NotificationCompat.Action.Builder(R.drawable.ic_read, "خوانده شد", pi).build())
        }

        // Unlike the chat path, there is no catch here; handleNotification catches the
        // SecurityException.
        NotificationManagerCompat(context).notify(nid, b.build())
    }

    private fun downloadBitmap(urlStr: String): Bitmap? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(urlStr).openConnection() as HttpURLConnection
            // Connect and read each time out after 6 seconds.
            conn.connectTimeout = 6000; conn.readTimeout = 6000
            // Non-200 responses and a declared length above 2,000,000 bytes are rejected. An
            // unknown length of -1 passes, so the real size is checked after reading.
            if (conn.responseCode == HttpURLConnection.HTTP_OK && conn.contentLength <= 2_000_000) {
                val bytes = conn.inputStream.use { it.readBytes() }
                if (bytes.size <= 2_000_000) {
                    // The first decode only fills outWidth and outHeight, without allocating
                    // pixels.
                    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                    // Doubles until both dimensions fit within 1024, e.g. 3000x2000 gives scale 4
                    // and a 750x500 bitmap.
                    var scale = 1; while (opts.outWidth / scale > 1024 || opts.outHeight / scale > 1024) scale *= 2
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = scale })
                } else null
            } else null
        } catch (_: Throwable) { null } finally { conn?.disconnect() }
    }
}
