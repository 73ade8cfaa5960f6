/*
 * Tests how the app turns push data into Android notifications: the channels made at start,
 * delivery through PushService, token renewal, Notifier.handleNotification's choice of channel,
 * and its filters for disabled categories, seen ids and quiet hours. It also covers link and time
 * cleanup, chat threads in MessagingStyle with reply and read actions, and handing the payload to
 * an open activity. Each test clears MainActivity.current, grants the notification permission and
 * turns the quiet flag off, so notifications are posted unless a test changes that. Chat
 * notifications are found at 100000 plus a numeric conversation id, and others at the id's hash
 * with the sign bit cleared. Server-side effects are read from the BackendServer.Device that
 * TestSupport.register returns.
 */
package ir.valrodex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.web.AppPrefs;
import app.web.Notifier;
import pushservice.PushStandIn;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;
    private NotificationManager nm;

    @Before
    public void start() {
        TestSupport.server();
        // Cleared so that no running activity is found and notifications are posted rather than
        // passed to a page.
        MainActivity.current = null;
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Quiet hours are off in every test but the one that checks them, so the hour a test runs
        // at cannot move a notification to the quiet channel.
        AppPrefs.getPrefs(app).edit().putBoolean("quiet", false).apply();
    }

    @After
    public void resetClock() {
        // setDefault(null) restores the JVM's own default time zone, so a zone set to fake a local
        // hour does not leak into other tests.
        TimeZone.setDefault(null);
    }

    /**
     * Builds a payload from alternating keys and values. A repeated key keeps its last value, and
     * an odd count throws when it reaches the unpaired last key.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    /**
     * Returns the notification posted with no tag under id, or null when none is showing.
     */
    private Notification posted(int id) {
        return shadowOf(nm).getNotification(null, id);
    }

    /**
     * Clearing the top bit keeps the id non-negative: a hash of -5 becomes 2147483643.
     */
    private static int generalId(String id) {
        return id.hashCode() & 0x7FFFFFFF;
    }

    /**
     * Rebuilds the posted notification's builder to read its MessagingStyle, so it only works on
     * conversation notifications.
     */
    private List<Notification.MessagingStyle.Message> messages(Notification n) {
        return ((Notification.MessagingStyle) Notification.Builder.recoverBuilder(app, n).getStyle()).getMessages();
    }

    private BackendServer.Device registered() {
        // The fcm_token preference is written before TestSupport.register runs, so registration
        // happens with a token already stored.
        AppPrefs.getPrefs(app).edit().putString("fcm_token", "tok").apply();
        return TestSupport.register(app);
    }

    /**
     * The push arrives as a service start. Robolectric only records started services, so the
     * intent is taken back and PushService is created and run here.
     */
    private void deliver(Map<String, String> data) {
        PushStandIn.deliver(app, data);
        Intent sent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(PushService.class, sent).create().startCommand(0, 1);
    }

    @Test
    public void channelsFollowTheirCategories() {
        assertEquals(app.getString(R.string.app_name), nm.getNotificationChannelGroup("valrodex").getName());
        // Seven channels in the valrodex group: chat has sound, lights, vibration and a badge; ads
        // keeps sound but no lights; promo is low, silent and without a badge; quiet is low.
        assertEquals(7, nm.getNotificationChannels().size());
        NotificationChannel chat = nm.getNotificationChannel("chat");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, chat.getImportance());
        assertNotNull(chat.getSound());
        assertTrue(chat.shouldShowLights() && chat.shouldVibrate() && chat.canShowBadge());
        assertEquals("valrodex", chat.getGroup());
        NotificationChannel ads = nm.getNotificationChannel("ads");
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, ads.getImportance());
        assertNotNull(ads.getSound());
        assertFalse(ads.shouldShowLights());
        NotificationChannel promo = nm.getNotificationChannel("promo");
        assertEquals(NotificationManager.IMPORTANCE_LOW, promo.getImportance());
        assertNull(promo.getSound());
        assertFalse(promo.canShowBadge() || promo.shouldVibrate());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("quiet").getImportance());
    }

    @Test
    public void pushedChatMessageIsPostedAsAConversationWithReplyAndRead() {
        deliver(data("id", "c1", "cat", "chat", "conv", "7", "sender", "Sara", "body", "Is it sold?", "ts", "1700000000"));
        // Handling is asynchronous, so the test waits. The id 100007 is 100000 plus conversation
        // 7.
        TestSupport.await(() -> posted(100007) != null);
        Notification n = posted(100007);
        assertEquals("chat", n.getChannelId());
        assertEquals("Sara", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        List<Notification.MessagingStyle.Message> msgs = messages(n);
        assertEquals("Is it sold?", msgs.get(0).getText().toString());
        // ts is given in seconds and stored in milliseconds: 1700000000 becomes 1700000000000.
        assertEquals(1700000000000L, msgs.get(0).getTimestamp());
        assertEquals("Sara", msgs.get(0).getSenderPerson().getName().toString());
        // The first action is the reply, whose text comes back under reply_text. The second marks
        // the thread read.
        assertEquals("پاسخ", n.actions[0].title.toString());
        assertEquals("reply_text", n.actions[0].getRemoteInputs()[0].getResultKey());
        assertEquals("خوانده شد", n.actions[1].title.toString());
    }

    @Test
    public void newPushTokenIsStoredAndRegistered() {
        BackendServer.Device device = registered();
        // A renewed token is also delivered as a service start and run by hand. The server must
        // end up with the new token, and the preference must hold it too.
        PushStandIn.renewToken(app);
        Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        String token = PushStandIn.getToken(app);
        TestSupport.await(() -> token.equals(device.registration.optString("token")));
        assertEquals(token, AppPrefs.getFcmToken(app));
    }

    @Test
    public void categoryFallbackDisabledCategoriesAndSeenIds() {
        // An unknown category without a conversation falls back to the account channel.
        Notifier.INSTANCE.handleNotification(app, data("id", "g1", "cat", "xyz", "title", "Hi", "body", "Text"));
        Notification general = posted(generalId("g1"));
        assertEquals("account", general.getChannelId());
        nm.cancelAll();
        // The same id is dropped as already seen, even after the first notification was cancelled.
        Notifier.INSTANCE.handleNotification(app, data("id", "g1", "cat", "account", "title", "Again"));
        assertNull(posted(generalId("g1")));

        // An unknown category that has a conversation is treated as chat.
        Notifier.INSTANCE.handleNotification(app, data("id", "c9", "cat", "xyz", "conv", "9", "sender", "Ali", "body", "Hey"));
        assertEquals("chat", posted(100009).getChannelId());

        // A disabled category drops the notification without marking its id seen, which is why p1
        // is posted once the category is back on.
        AppPrefs.getPrefs(app).edit().putBoolean("cat_pay", false).apply();
        Notifier.INSTANCE.handleNotification(app, data("id", "p1", "cat", "pay", "title", "Paid"));
        assertNull(posted(generalId("p1")));
        AppPrefs.getPrefs(app).edit().putBoolean("cat_pay", true).apply();
        Notifier.INSTANCE.handleNotification(app, data("id", "p1", "cat", "pay", "title", "Paid"));
        assertEquals("pay", posted(generalId("p1")).getChannelId());

        // Seen ids are a comma list, oldest first. With a1 to a300 stored and b added, a300 still
        // counts as seen but a1 does not, so the oldest ids fall off.
        StringBuilder seen = new StringBuilder("a1");
        for (int i = 2; i <= 300; i++) {
            seen.append(",a").append(i);
        }
        AppPrefs.getPrefs(app).edit().putString("seen_ids", seen.toString()).apply();
        Notifier.INSTANCE.handleNotification(app, data("id", "b", "title", "New"));
        Notifier.INSTANCE.handleNotification(app, data("id", "a300", "title", "Old"));
        assertNull(posted(generalId("a300")));
        Notifier.INSTANCE.handleNotification(app, data("id", "a1", "title", "Oldest"));
        assertNotNull(posted(generalId("a1")));
    }

    @Test
    public void quietHoursSpanMidnightAndSilenceNotifications() {
        AppPrefs.getPrefs(app).edit().remove("quiet").apply();
        // Each pair is an hour and whether it is quiet by default. Hours 23, 0 and 6 are quiet and
        // 7, 12 and 22 are not, so the default span crosses midnight.
        int[][] hourQuiet = {{23, 1}, {0, 1}, {6, 1}, {7, 0}, {12, 0}, {22, 0}};
        for (int[] c : hourQuiet) {
            TestSupport.setLocalHour(c[0]);
            assertEquals("hour " + c[0], c[1] == 1, AppPrefs.isQuietHours(app));
        }
        // A 9 to 17 span is not quiet at 22, the last hour set above, but is quiet at 9. During
        // it, an ads notification goes to the quiet channel.
        AppPrefs.getPrefs(app).edit().putInt("quiet_from", 9).putInt("quiet_to", 17).apply();
        assertFalse(AppPrefs.isQuietHours(app));
        TestSupport.setLocalHour(9);
        assertTrue(AppPrefs.isQuietHours(app));
        Notifier.INSTANCE.handleNotification(app, data("id", "q1", "cat", "ads", "title", "Sold"));
        assertEquals("quiet", posted(generalId("q1")).getChannelId());
        // Turning the quiet flag off ends quiet hours even inside the span.
        AppPrefs.getPrefs(app).edit().putBoolean("quiet", false).apply();
        assertFalse(AppPrefs.isQuietHours(app));
    }

    @Test
    public void linksAndTimesAreSanitized() {
        // A path is joined to the site's origin and a site URL is kept as written. Foreign,
        // javascript: and blank links give null.
        assertEquals("https://app.example/ad/5", Notifier.INSTANCE.sanitizeUrl("/ad/5"));
        assertEquals("https://APP.example/x", Notifier.INSTANCE.sanitizeUrl("https://APP.example/x"));
        assertNull(Notifier.INSTANCE.sanitizeUrl("https://other.example/x"));
        assertNull(Notifier.INSTANCE.sanitizeUrl("javascript:alert(1)"));
        assertNull(Notifier.INSTANCE.sanitizeUrl(" "));
        // A ts of 12 seconds gives 12000 ms. A ts that is not a number falls back to the current
        // time, checked against a clock read just before the call.
        assertEquals(12000L, Notifier.INSTANCE.getTimestamp(data("ts", "12")));
        long now = System.currentTimeMillis();
        assertTrue(Notifier.INSTANCE.getTimestamp(data("ts", "soon")) >= now);
    }

    @Test
    public void generalNotificationHasBigTextAndReadOnlyForNotices() {
        // The foreign url is ignored: the tap opens the site's root. The id n15 gives notice 15,
        // and the notification has a single action.
        Notifier.INSTANCE.handleNotification(app, data("id", "n15", "cat", "ads", "title", "Ad approved",
                "body", "Your ad is live", "url", "https://other.example/phish"));
        Notification n = posted(generalId("n15"));
        assertEquals("ads", n.getChannelId());
        assertEquals("Your ad is live", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(1, n.actions.length);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("https://app.example", open.getStringExtra("valrodex_url"));
        assertEquals("15", open.getStringExtra("valrodex_notice"));

        // A promo with no title takes the app's name as its title and has no actions.
        Notifier.INSTANCE.handleNotification(app, data("id", "x2", "cat", "promo", "body", "Sale"));
        Notification promo = posted(generalId("x2"));
        assertEquals(app.getString(R.string.app_name), promo.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(promo.actions);
    }

    @Test
    public void conversationShowsTheLast25Messages() {
        // Thirty messages go to conversation 4, and only the last 25 are kept: msg 1 to msg 5 drop
        // out, so the thread runs from msg 6 to msg 30.
        for (int i = 1; i <= 30; i++) {
            Notifier.INSTANCE.handleNotification(app, data("id", "m" + i, "cat", "chat", "conv", "4", "sender", "Sara", "body", "msg " + i));
        }
        List<Notification.MessagingStyle.Message> msgs = messages(posted(100004));
        assertEquals(25, msgs.size());
        assertEquals("msg 6", msgs.get(0).getText().toString());
        assertEquals("msg 30", msgs.get(24).getText().toString());
    }

    @Test
    public void openActivityGetsThePayloadAndVibratesWhenThePageShowsIt() {
        // With an activity running, the payload is passed to the page's valrodexNotify instead of
        // being posted, while the message is still saved in the stored conversation.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Notifier.INSTANCE.handleNotification(app, data("id", "f1", "cat", "chat", "conv", "5", "sender", "Reza", "body", "Hello"));
        String js = shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("valrodexNotify({") && js.contains("\"title\":\"Reza\"") && js.contains("\"reply\":true"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals("Hello", AppPrefs.getConversation(app, "5").optJSONObject(0).optString("t"));
        // The page answering true is what makes the device vibrate.
        shadowOf(activity.getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void markReadCancelsClearsAndTellsTheServer() throws Exception {
        BackendServer.Device device = registered();
        Notifier.INSTANCE.handleNotification(app, data("id", "r1", "cat", "chat", "conv", "7", "sender", "Sara", "body", "Hi"));
        // Sending the read action tells the server, removes the notification and empties the
        // stored thread for conversation 7.
        posted(100007).actions[1].actionIntent.send();
        TestSupport.await(() -> !device.reads.isEmpty());
        assertEquals(7, device.reads.get(0).getLong("conv"));
        assertNull(posted(100007));
        assertEquals(0, AppPrefs.getConversation(app, "7").length());
    }

    /**
     * Does what the system does when a reply is typed: it puts the text under the action's remote
     * inputs in a fill-in intent and sends the action with it.
     */
    private void reply(int nid, String text) throws Exception {
        Notification.Action action = posted(nid).actions[0];
        Intent fill = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("reply_text", text);
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fill, results);
        action.actionIntent.send(app, 0, fill);
    }

    @Test
    public void replyIsSentAndJoinsTheThreadOrTheErrorIsShown() throws Exception {
        BackendServer.Device device = registered();
        Notifier.INSTANCE.handleNotification(app, data("id", "s1", "cat", "chat", "conv", "7", "sender", "Sara", "body", "Price?"));
        // Spaces around the reply are trimmed before it is sent and shown. A message with no
        // sender person is the user's own, and it is stored with me set.
        reply(100007, "  Still for sale  ");
        TestSupport.await(() -> messages(posted(100007)).size() == 2);
        assertEquals("Still for sale", device.replies.get(0).getString("body"));
        Notification.MessagingStyle.Message mine = messages(posted(100007)).get(1);
        assertEquals("Still for sale", mine.getText().toString());
        assertNull(mine.getSenderPerson());
        assertTrue(AppPrefs.getConversation(app, "7").getJSONObject(1).getBoolean("me"));

        // A conversation id that is not a number gets a notification id from its hash: the mask
        // keeps the low 26 bits, so the id lies between 100000 and 100000 + 67108863.
        int nid = (("abc".hashCode()) & 0x3FFFFFF) + 100000;
        // The server does not know conversation abc, so the reply is answered by an error line
        // added to the thread.
        Notifier.INSTANCE.handleNotification(app, data("id", "s2", "cat", "chat", "conv", "abc", "sender", "Ali", "body", "Hi"));
        reply(nid, "Hello");
        TestSupport.await(() -> messages(posted(nid)).size() == 2);
        assertEquals("گفتگو پیدا نشد.", messages(posted(nid)).get(1).getText().toString());

        // With a wrong device key the reply is refused: another error line is added, and the
        // server still holds only the first reply.
        AppPrefs.getPrefs(app).edit().putString("device_key", "wrong").apply();
        reply(100007, "Again");
        TestSupport.await(() -> messages(posted(100007)).size() == 3);
        assertEquals("پاسخ فرستاده نشد؛ اپ را باز کنید.", messages(posted(100007)).get(2).getText().toString());
        assertEquals(1, device.replies.size());
    }

    @Test
    public void tapOpensTheConversationInTheRunningActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The notification is posted while the activity is paused. The intent saved in its tap
        // action is then delivered as a new intent, which loads the chat URL and clears both the
        // notification and the stored thread.
        controller.pause();
        Notifier.INSTANCE.handleNotification(app, data("id", "t1", "cat", "chat", "conv", "7", "sender", "Sara", "body", "Hi"));
        Intent tap = shadowOf(posted(100007).contentIntent).getSavedIntent();
        controller.newIntent(tap);
        assertEquals("https://app.example/chat/7", shadowOf(controller.get().getWebView()).getLastLoadedUrl());
        assertNull(posted(100007));
        assertEquals(0, AppPrefs.getConversation(app, "7").length());
    }
}
