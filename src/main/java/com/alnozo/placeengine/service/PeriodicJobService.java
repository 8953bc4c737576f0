/*
 * Turns scheduled job ids into engine events. The scheduling helpers enqueue a JobScheduler job
 * that carries the event source in its extras. When the job fires, onStartJob maps its id to an
 * action string and passes the action, with that source, to EventReceiver.handleEvent. Before
 * this, the periodic job also sends the alive and SDK config requests and expires the cached IP
 * place. Every job completes inside onStartJob.
 */
package com.alnozo.placeengine.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.alnozo.placeengine.EventReceiver;
import com.alnozo.placeengine.cloud.CloudClient;
import com.alnozo.placeengine.location.IpPlaceSearcher;

/**
 * Jobs that stand in for the engine's alarms: 141224 the periodic scan (with the alive and config
 * requests and the IP place expiry), 220112 a scan, 221221 the scan-callback delay, 221227 the
 * shadow-area request.
 */
public final class PeriodicJobService extends JobService {
    /**
     * True until the first job has run.
     */
    public static boolean isFirstRun = true;

    public static void scheduleJobById(Context context, int jobId) {
        // Job 221227 waits 30 minutes (1,800,000 ms) and any other id waits 2 minutes (120,000
        // ms); the source is -1. For 141224 the delay is unused, because that job is periodic.
        long delay = jobId == 221227 ? 30 * 60 * 1000L : 2 * 60 * 1000L;
        scheduleJob(context, jobId, delay, -1);
    }

    public static void scheduleWifiScanJob(Context context, long interval, int source) {
        scheduleJob(context, 220112, interval, source);
    }

    /**
     * Job 141224 repeats every 15 minutes, the shortest period allowed; the others run once after
     * delayMs.
     */
    public static void scheduleJob(Context context, int jobId, long delayMs, int source) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        PersistableBundle extras = new PersistableBundle();
        // Read back in onStartJob, with -1 as the default.
        extras.putInt("engine_progress", source);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, PeriodicJobService.class))
                .setExtras(extras);
        if (jobId == 141224) {
            builder.setPeriodic(15 * 60 * 1000L);
        } else {
            builder.setMinimumLatency(delayMs);
        }
        // Scheduling with an id already in use replaces the pending job of that id, so repeated
        // calls restart its wait instead of stacking jobs.
        jobScheduler.schedule(builder.build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        isFirstRun = false;
        int jobId = params.getJobId();
        // The default action, used for 220112, 141224 and any other id.
        String action = "com.alnozo.placeengine.event.scanwifi";
        if (jobId == 221221) {
            action = "com.alnozo.placeengine.event.wifi_scan_cb_delay";
        } else if (jobId == 221227) {
            action = "com.alnozo.placeengine.event.wifi_shadow_area_req";
        } else if (jobId == 141224) {
            new CloudClient(this).sendAlive();
            new CloudClient(this).requestSdkConfig();
            IpPlaceSearcher.getInstance(this).expireCachedPlace();
        }
        Intent intent = new Intent(action);
        intent.putExtra("engine_progress", params.getExtras().getInt("engine_progress", -1));
        // A direct call, not a broadcast, so the event is dispatched before the job returns.
        EventReceiver.handleEvent(getApplicationContext(), intent);
        // Returning false tells the system the job is finished, so it does not wait for
        // jobFinished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not rescheduled.
        return false;
    }
}
