/*
 * Walks through one start of the app and logs each step. It covers the channel group and channels
 * made at application start, the scheduled jobs, the launcher named in the manifest, the first
 * load with its overlay, and the first page with registration and stored config. It ends with a
 * pushed chat message. Each step reads the state the previous one left, so the calls must stay in
 * this order.
 */
package ir.valrodex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.web.AppPrefs;
import pushservice.PushStandIn;

/**
 * Starts the app in its host here, Robolectric, against the back-end stand-in, and prints what it
 * did (README: the start command). Not one of the tests: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("Back-end stand-in: " + TestSupport.server().apiUrl());
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        System.out.println(app.getClass().getName() + ".onCreate made the channel group '"
                + nm.getNotificationChannelGroup("valrodex").getName() + "' and these channels:");
        // One line per channel, with its importance and whether it has a sound or vibration.
        for (NotificationChannel c : nm.getNotificationChannels()) {
            System.out.println("  " + c.getId() + " '" + c.getName() + "' importance " + c.getImportance()
                    + (c.getSound() != null ? ", sound" : "") + (c.shouldVibrate() ? ", vibration" : ""));
        }
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            System.out.println("Scheduled job " + job.getId() + ": " + job.getService().getClassName()
                    + " every " + job.getIntervalMillis() / 60_000 + " min, network required");
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher from the manifest: " + launch.getComponent().getClassName());
        // The class is loaded by the name the manifest gives, so the activity built is the real
        // launcher, started with the launch intent.
        @SuppressWarnings("unchecked")
        Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(launcher, launch).setup();
        MainActivity activity = controller.get();
        WebView web = activity.getWebView();
        System.out.println("The web view loaded " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Loading overlay shown: " + (activity.overlay != null && activity.overlay.getParent() != null)
                + ", with " + ((ViewGroup) activity.overlay.getChildAt(0)).getChildCount() + " animated dots");

        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // The page is reported drawn before TestSupport.loadFirstPage, so the overlay can be gone
        // by the time its state is printed.
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, "https://app.example");
        TestSupport.loadFirstPage(activity);
        System.out.println("After the first page: overlay gone: " + (activity.overlay == null)
                + "; device registered with the stand-in, key " + AppPrefs.getDeviceKey(activity)
                + ", push token on the server: " + AppPrefs.getPrefs(activity).getBoolean("server_fcm", false)
                + "; config stored: " + AppPrefs.getConfig(activity));
        // 1300 ms of Looper time let delayed work run before pageView's URL is read as the
        // onboarding page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        System.out.println("Onboarding page shown: " + shadowOf(activity.pageView).getLastLoadedUrl());

        // Paused first, so the pushed message is posted as a notification rather than handed to
        // the page.
        controller.pause();
        PushStandIn.deliver(app, Map.of("id", "c1", "cat", "chat", "conv", "7", "sender", "Sara", "body", "Is the bike still for sale?"));
        Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Posting is asynchronous, so the test waits for exactly one notification before reading
        // it.
        TestSupport.await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        System.out.println("A pushed chat message was posted on channel '" + n.getChannelId() + "' from "
                + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " with actions "
                + n.actions[0].title + " / " + n.actions[1].title);
    }
}
