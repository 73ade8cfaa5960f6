/*
 * Start-up work that runs after the channels exist: PollJob is scheduled every "poll" minutes (the
 * server's value, 15 to 180, or 30 until it gives one) while a network is there, and scheduled
 * again only when that interval changes.
 */
package boot;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import app.web.AppPrefs;
import ir.valrodex.app.PollJob;

public final class AppInit {
    private static final int POLL_JOB_ID = 1;

    public static void init(Context ctx) {
        JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);
        if (scheduler == null) {
            return;
        }
        long interval = AppPrefs.getPrefs(ctx).getInt("poll", 30) * 60_000L;
        JobInfo pending = scheduler.getPendingJob(POLL_JOB_ID);
        if (pending != null && pending.getIntervalMillis() == interval) {
            return;
        }
        scheduler.schedule(new JobInfo.Builder(POLL_JOB_ID, new ComponentName(ctx, PollJob.class))
                .setPeriodic(interval)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build());
    }
}
