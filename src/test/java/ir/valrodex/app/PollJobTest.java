/*
 * Tests PollJob, the periodic job that fetches messages queued for this device on the server,
 * posts them as notifications and adopts the poll interval the server sends. Setup registers the
 * device and turns quiet hours off. Items are queued and the server config is changed through
 * TestSupport.admin, and after each test the server's poll setting goes back to 30.
 */
package ir.valrodex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.web.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class PollJobTest {
    private Application app;
    private JobScheduler scheduler;
    private NotificationManager nm;
    private String device;

    @Before
    public void start() {
        TestSupport.server();
        MainActivity.current = null;
        app = RuntimeEnvironment.getApplication();
        scheduler = app.getSystemService(JobScheduler.class);
        nm = app.getSystemService(NotificationManager.class);
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        AppPrefs.getPrefs(app).edit().putBoolean("quiet", false).apply();
        TestSupport.register(app);
        device = AppPrefs.getDeviceId(app);
    }

    @After
    public void resetServer() {
        TestSupport.admin("config", "{\"poll\":30}");
    }

    private void queue(String item) {
        TestSupport.admin("message", "{\"device\":\"" + device + "\",\"item\":" + item + "}");
    }

    /**
     * JobParameters has no public constructor, so one is read from an empty Parcel, which is
     * recycled even if reading fails.
     */
    private static JobParameters params() {
        Parcel empty = Parcel.obtain();
        try {
            return JobParameters.CREATOR.createFromParcel(empty);
        } finally {
            empty.recycle();
        }
    }

    @Test
    public void scheduledPollPostsTheQueuedMessagesAndFinishes() {
        // Job 1 is scheduled at start for PollJob, every 30 minutes, on any network.
        JobInfo job = scheduler.getPendingJob(1);
        assertEquals(PollJob.class.getName(), job.getService().getClassName());
        assertEquals(30 * 60_000L, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        queue("{\"id\":\"c1\",\"group\":\"chat\",\"conv\":\"3\",\"title\":\"Sara \u2014 Bike\",\"body\":\"Still there?\"}");
        queue("{\"id\":\"n2\",\"title\":\"Wallet\",\"body\":\"Topped up\"}");
        TestSupport.admin("config", "{\"poll\":20}");
        PollJob service = Robolectric.buildService(PollJob.class).create().get();
        // True means the job keeps working after onStartJob returns, and the test waits until it
        // reports itself finished.
        assertTrue(service.onStartJob(params()));
        TestSupport.await(() -> shadowOf(service).getIsJobFinished());

        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        // The item in group chat goes to conversation 3, and its title is cut at the dash down to
        // the sender's name. The plain item lands on account, and the job is rescheduled at the 20
        // minutes the server sent.
        Notification chat = shadowOf(nm).getNotification(null, 100003);
        assertEquals("Sara", chat.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Notification general = shadowOf(nm).getNotification(null, "n2".hashCode() & 0x7FFFFFFF);
        assertEquals("account", general.getChannelId());
        assertEquals(20 * 60_000L, scheduler.getPendingJob(1).getIntervalMillis());
    }

    @Test
    public void serverIntervalIsClampedAndZeroKeepsTheStoredOne() {
        // Pairs of minutes sent and minutes stored: 5 is raised to 15, 500 is cut to 180, 0 leaves
        // the 180 stored just before, and 45 is kept.
        int[][] sentStored = {{5, 15}, {500, 180}, {0, 180}, {45, 45}};
        for (int[] c : sentStored) {
            TestSupport.admin("config", "{\"poll\":" + c[0] + "}");
            PollJob.pollInbox(app);
            assertEquals("sent " + c[0], c[1], AppPrefs.getPrefs(app).getInt("poll", -1));
        }
    }

    @Test
    public void itemsWithoutCategoryOrSenderAreFilledIn() {
        // A blank cat is filled in as chat from the group, and with no sender the title is shown.
        // An item that names its sender shows that name instead of its title.
        queue("{\"id\":\"c5\",\"cat\":\" \",\"group\":\"chat\",\"conv\":\"5\",\"title\":\"Support\",\"body\":\"Hello\"}");
        queue("{\"id\":\"c6\",\"cat\":\"chat\",\"conv\":\"6\",\"sender\":\"Ali\",\"title\":\"Other \u2014 x\",\"body\":\"Hi\"}");
        PollJob.pollInbox(app);
        assertEquals("Support", shadowOf(nm).getNotification(null, 100005).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ali", shadowOf(nm).getNotification(null, 100006).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void jobIsSkippedWhileTheAppIsOpen() {
        queue("{\"id\":\"k1\",\"title\":\"Later\"}");
        // With MainActivity.current set, the job returns false at once and the queued item stays
        // on the server.
        MainActivity.current = Robolectric.buildActivity(MainActivity.class).setup().get();
        PollJob service = Robolectric.buildService(PollJob.class).create().get();
        assertFalse(service.onStartJob(params()));
        assertEquals(1, TestSupport.server().devices.get(device).inbox.size());
    }
}
