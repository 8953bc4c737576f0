/*
 * Schedules, re-arms and cancels the engine's WiFi scan broadcast and two follow-up callbacks: a
 * shadow-area request after 30 minutes and a scan-callback delay after 2 minutes. All are
 * delivered to EventReceiver through PendingIntents that share request code 180901 and are told
 * apart by intent action. Exact elapsed-realtime wake-up alarms are used where allowed; on Android
 * 12+ without exact-alarm permission each path uses a JobScheduler job instead, and the matching
 * cancel method looks up that same job id. Cancel methods rebuild the same intent and look it up
 * with FLAG_NO_CREATE, so the scheduling and cancelling code must build identical intents.
 * Exceptions inside the scheduling and cancel blocks are caught and dropped, so callers get no
 * failure signal.
 */
package com.alnozo.placeengine.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.alnozo.placeengine.EventReceiver;
import com.alnozo.placeengine.ModeManager;
import com.alnozo.placeengine.PlaceEngineBase;
import com.alnozo.placeengine.PlaceLocationTracker;
import com.alnozo.placeengine.database.PlaceDatabase;
import com.alnozo.placeengine.sensors.ActivityTracker;
import com.alnozo.placeengine.service.PeriodicJobService;
import com.alnozo.placeengine.status.NetworkStatus;

/**
 * AlarmManager 기반 스캔 예약/취소/관리.
 * Doze 우회를 위한 setAlarmClock 지원.
 */
public final class AlarmScheduler {

    /**
     * Elapsed-realtime ms at which scheduleNextScan or scheduleScanWithProgress last armed a scan.
     * It starts at 0, so the first scheduleAdaptiveScan call proceeds once the device has been up
     * at least 2 s.
     */
    public static long lastScheduleTime = 0L;

    /**
     * On Android 8+ this hands scanning to job 141224 and ignores targetInterval. Older releases
     * get an alarm through scheduleNextScan, which applies its own enable and activity checks.
     */
    public static void scheduleScan(Context context, int targetInterval) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PeriodicJobService.scheduleJobById(context, 141224);
        } else {
            scheduleNextScan(context, targetInterval);
        }
    }

    /**
     * Arms one scan 30 s ahead without the enable or activity checks of scheduleNextScan.
     * engine_progress travels as an extra to the receiver, and it is also the source passed to the
     * job fallback in setExactAlarm.
     */
    public final static void scheduleScanWithProgress(Context context, int engine_progress) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;

            Intent scan_intent = createScanIntent(context);
            scan_intent.putExtra("engine_progress", engine_progress);
            // FLAG_ONE_SHOT lets the PendingIntent fire only once. The action from
            // createScanIntent is what keeps it apart from the other broadcasts that share request
            // code 180901, because extras take no part in PendingIntent matching.
            PendingIntent pending_intent = PendingIntent.getBroadcast(context, 180901, scan_intent, NetworkStatus.getPendingIntentFlags(PendingIntent.FLAG_ONE_SHOT));

            long now = SystemClock.elapsedRealtime();
            // 30 × 1000 = 30000 ms. If setExactAlarm falls back to a job, the same value becomes
            // the job interval.
            long scan_delay = 30 * 1000;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setExactAlarm(context, alarmManager, now + scan_delay, scan_delay, pending_intent, engine_progress);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + scan_delay, pending_intent);
            }
            // This is recorded only after the alarm call returns, so a call that throws leaves the
            // 2 s throttle in scheduleAdaptiveScan unchanged.
            lastScheduleTime = now;
            UsageHelper.formatDuration(scan_delay);
        } catch (Exception e) {
        }
    }

    /**
     * Arms the next scan targetInterval ms ahead. It schedules nothing when scanning is disabled,
     * or when activity recognition reports the user settled or in a vehicle or on a bike.
     */
    public final static void scheduleNextScan(Context context, int targetInterval) {

        if (!NetworkStatus.isScanEnabled(context))
            return;

        final int engine_state = PlaceEngineBase.getEngineStatus(context);
        // When key "47" is absent, getInt yields 0, and the alarm then targets the current time.
        if (engine_state == 2) {
            // 엔진 상태 2 에서는 저장된 간격("47")으로 대체
            targetInterval = PlaceDatabase.getInt(context, "47", 0);
        } else if (PlaceEngineBase.isEnabledActivityRecognitionForTracking(context)) {
            // This is called before ActivityTracker's static state is read below; the returned
            // instance is not used.
            ActivityTracker.getInstance(context);
            // 정지 상태가 7회 이상 이어졌거나 이동 수단 상태이면 스캔을 건너뜀
            boolean settle_still_skip = (ActivityTracker.getStillState() == 1
                    && ActivityTracker.stillStreak >= 7)
                    || ActivityTracker.isVehicleOrBike(ActivityTracker.getStoredActivity());
            // Returning here schedules nothing, so no further scan happens until some other caller
            // schedules one.
            if (settle_still_skip) {
                return;
            }
        }

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;

            Intent scan_intent = createScanIntent(context);
            // With FLAG_UPDATE_CURRENT, a matching PendingIntent is reused and its extras are
            // replaced by this intent's, which carries none.
            PendingIntent pending_intent = PendingIntent.getBroadcast(context, 180901, scan_intent, NetworkStatus.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

            long now = SystemClock.elapsedRealtime();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setExactAlarm(context, alarmManager, now + targetInterval, targetInterval, pending_intent, -1);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, now + targetInterval, pending_intent);
            }
            lastScheduleTime = now;
        } catch (Exception e) {
        }
    }

    /**
     * Builds the scan broadcast. The action differs below Android 8, and the package restriction
     * keeps delivery inside this app. From Android 8 the EventReceiver class makes it an explicit
     * broadcast. cancelScanAlarm rebuilds the intent through here to find the PendingIntent, so
     * any change applies to both.
     */
    public static Intent createScanIntent(Context context) {
        Intent scan_intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            scan_intent = new Intent("com.alnozo.placeengine.event.scanwifi");
        } else {
            scan_intent = new Intent("com.alnozo.placeengine.event.scanwifi.sdk25");
        }
        scan_intent.setPackage(context.getPackageName());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            scan_intent.setClass(context, EventReceiver.class);
        }
        return scan_intent;
    }

    /**
     * Arms a one-shot wake-up for the shadow-area request, first cancelling any pending one. It
     * requires scan monitoring and scanning to be enabled. On Android 12+ without exact-alarm
     * permission it schedules job 221227 instead, the id cancelShadowAreaRequest removes.
     */
    public final static void scheduleWifiShadowAreaRequest(Context context) {

        if (!NetworkStatus.isScanMonitorEnabled(context))
            return;
        else
            cancelShadowAreaRequest(context);

        if(!NetworkStatus.isScanEnabled(context)) return;

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;

            Intent cb_intent = new Intent("com.alnozo.placeengine.event.wifi_shadow_area_req");
            cb_intent.setPackage(context.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cb_intent.setClass(context, EventReceiver.class);
            }
            // This intent must match the one built in cancelShadowAreaRequest (action, package,
            // class), or the later lookup finds nothing.
            PendingIntent pending_intent = PendingIntent.getBroadcast(context, 180901, cb_intent, NetworkStatus.getPendingIntentFlags(PendingIntent.FLAG_ONE_SHOT));

            // 30 × 60 × 1000 = 1,800,000 ms on the elapsed-realtime clock, which keeps counting
            // during deep sleep.
            long target = SystemClock.elapsedRealtime() + 30 * 60 * 1000;

            // Runs before the alarm-or-job choice and touches the app's provider only when the app
            // sits in a non-active standby bucket.
            UsageHelper.touchProviderIfStandby(context);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                PeriodicJobService.scheduleJobById(context, 221227);
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, target, pending_intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Re-arms the scan alarm with a delay chosen from stored settings and current state. Calls
     * made less than 2000 ms after lastScheduleTime are ignored: if the last scheduling was at
     * 10000 ms and now is 11500, the gap is 1500 and nothing happens.
     */
    public final static void scheduleAdaptiveScan(Context context) {

        if(!NetworkStatus.isScanEnabled(context)) return;

        long now = SystemClock.elapsedRealtime();
        long since_last_schedule = now - lastScheduleTime;
        if (since_last_schedule >= 2000) {
            // Cancelling first clears the old alarm, or job 220112 on Android 12+ without
            // exact-alarm permission. If scheduleNextScan then declines, for example because the
            // user is settled, no scan stays armed.
            cancelScanAlarm(context);
            int target_delay;

            // With activity recognition on, key "42" (default 120000 ms, 2 min) applies whatever
            // the monitoring type.
            if (PlaceEngineBase.isEnabledActivityRecognitionForTracking(context)) {
                target_delay = PlaceDatabase.getInt(context, "42", 120000);
            } else {
                // Type 1 with tracking state 1 and "42" unset gives 120000 × 2 = 240000 ms. Type 0
                // in mode 2 with "41" unset gives 4 × 60 × 1000 = 240000 ms. Type 2 and any
                // unknown type use "40".
                switch (NetworkStatus.getMonitoringType(context)) {
                    case 0:
                        target_delay = ModeManager.getMode(context) == 2
                                ? PlaceDatabase.getInt(context, "41", 4 * 60 * 1000)
                                : PlaceDatabase.getInt(context, "40", 120000);
                        break;
                    case 1:
                        target_delay =PlaceLocationTracker.getTrackingState(context) == 1
                                ? PlaceDatabase.getInt(context, "42", 120000) * 2
                                : PlaceDatabase.getInt(context, "42", 120000);
                        break;
                    case 2:
                    default:
                        target_delay = PlaceDatabase.getInt(context, "40", 120000);
                        break;
                }
            }
            scheduleNextScan(context, target_delay);
        }
    }

    /**
     * Arms a one-shot wake-up for the scan-callback delay. On Android 12+ without exact-alarm
     * permission it schedules job 221221 instead, matching the id cancelWifiScanCallbackDelay
     * removes.
     */
    public final static void scheduleWifiScanCallbackDelay(Context context) {
        if (!NetworkStatus.isScanMonitorEnabled(context))
            return;

        // Cancelling first means a repeated call restarts the 2-minute wait instead of adding a
        // second alarm.
        cancelWifiScanCallbackDelay(context);
        if (!NetworkStatus.isScanMonitorEnabled(context))
            return;

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;

            Intent cb_intent = new Intent("com.alnozo.placeengine.event.wifi_scan_cb_delay");
            cb_intent.setPackage(context.getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cb_intent.setClass(context, EventReceiver.class);
            }
            PendingIntent pending_intent = PendingIntent.getBroadcast(context, 180901, cb_intent, NetworkStatus.getPendingIntentFlags(PendingIntent.FLAG_ONE_SHOT));

            // 2 × 60 × 1000 = 120000 ms after now on elapsed realtime.
            long target = SystemClock.elapsedRealtime() + 2 * 60 * 1000;

            UsageHelper.touchProviderIfStandby(context);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                PeriodicJobService.scheduleJobById(context, 221221);
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, target, pending_intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Doze 를 우회하기 위해 setAlarmClock 으로 10초 후 WiFi 스캔을 예약.
     */
    public final static void scheduleDozeAvoidingScan(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;

            Intent scan_intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Intent("com.alnozo.placeengine.event.scanwifi")
                    : new Intent("com.alnozo.placeengine.event.scanwifi.sdk25");
            scan_intent.putExtra("avoid_doze", true);
            scan_intent.setPackage(context.getPackageName());
            // Unlike createScanIntent, this sets the class on every release it runs on. The
            // avoid_doze extra goes to the receiver with the broadcast.
            scan_intent.setClass(context, EventReceiver.class);
            PendingIntent pending_intent = PendingIntent.getBroadcast(context, 180901, scan_intent, NetworkStatus.getPendingIntentFlags(PendingIntent.FLAG_ONE_SHOT));

            // Alarm-clock times are wall-clock (RTC_WAKEUP) times.
            long next_scan_time = System.currentTimeMillis() + 10 * 1000;
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(next_scan_time, null), pending_intent);
        } catch (Exception e) {
        }
    }

    /**
     * Sets an exact elapsed-realtime wake-up that also fires while the device is idle. On Android
     * 12+ without exact-alarm permission it asks PeriodicJobService for a scan job built from
     * interval and source; triggerAtMillis and pi go unused in that branch.
     */
    public final static void setExactAlarm(Context context, AlarmManager am, long triggerAtMillis,
                                           long interval, PendingIntent pi, int source) {
        UsageHelper.touchProviderIfStandby(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            try {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // An already pending job 220112 is left as it is, so repeated calls do not replace
                // its interval or source.
                if (jobScheduler != null && jobScheduler.getPendingJob(220112) == null) {
                    PeriodicJobService.scheduleWifiScanJob(context, interval, source);
                }
            } catch (Exception e) {
            }
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pi);
        }
    }

    /**
     * Removes what scheduleWifiShadowAreaRequest armed: job 221227 when exact alarms are not
     * permitted on Android 12+, otherwise the alarm and its PendingIntent. Does nothing while
     * scanning is disabled.
     */
    public final static void cancelShadowAreaRequest(Context context) {
        if (!NetworkStatus.isScanEnabled(context))
            return;

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;

            // The mechanism is picked by the permission at cancel time, with the same test the
            // scheduling code uses.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                try {
                    JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    if (jobScheduler != null && jobScheduler.getPendingJob(221227) != null)
                        jobScheduler.cancel(221227);
                } catch (Exception | Error ignored) {
                }
            } else {
                Intent cb_intent = new Intent("com.alnozo.placeengine.event.wifi_shadow_area_req");
                cb_intent.setPackage(context.getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    cb_intent.setClass(context, EventReceiver.class);
                }
                // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is
                // created just to be cancelled. FLAG_ONE_SHOT is part of the match, as when it was
                // set. Cancelling both the alarm and the PendingIntent makes a later lookup find
                // nothing.
                PendingIntent pi = PendingIntent.getBroadcast(context, 180901, cb_intent, NetworkStatus.getPendingIntentFlags(PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE));
                if (pi != null) {
                    alarmManager.cancel(pi);
                    pi.cancel();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cancels the pending scan: job 220112 (the id setExactAlarm checks) when exact alarms are not
     * permitted on Android 12+, otherwise the alarm found through createScanIntent. Does nothing
     * while scanning is disabled.
     */
    public final static void cancelScanAlarm(Context context) {
        try {
            if(!NetworkStatus.isScanEnabled(context))
                return;

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                try {
                    JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    if (jobScheduler != null && jobScheduler.getPendingJob(220112) != null)
                        jobScheduler.cancel(220112);
                } catch (Exception | Error ignored) {
                }
            } else {
                // Built through createScanIntent so that action, package and class match what
                // scheduleNextScan and scheduleScanWithProgress used.
                PendingIntent pi = PendingIntent.getBroadcast(context, 180901, createScanIntent(context), NetworkStatus.getPendingIntentFlags(PendingIntent.FLAG_NO_CREATE));
                if (pi != null) {
                    alarmManager.cancel(pi);
                    pi.cancel();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Counterpart of scheduleWifiScanCallbackDelay. It cancels job 221221 or the alarm with the
     * wifi_scan_cb_delay action, and only acts while scan monitoring is enabled.
     */
    public final static void cancelWifiScanCallbackDelay(Context context) {
        if (!NetworkStatus.isScanMonitorEnabled(context))
            return;

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                try {
                    JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    if (jobScheduler != null && jobScheduler.getPendingJob(221221) != null)
                        jobScheduler.cancel(221221);
                } catch (Exception | Error ignored) {
                }
            } else {
                Intent cb_intent = new Intent("com.alnozo.placeengine.event.wifi_scan_cb_delay");
                cb_intent.setPackage(context.getPackageName());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    cb_intent.setClass(context, EventReceiver.class);
                }
                PendingIntent pi = PendingIntent.getBroadcast(context, 180901, cb_intent, NetworkStatus.getPendingIntentFlags(PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE));
                if (pi != null) {
                    alarmManager.cancel(pi);
                    pi.cancel();
                }
            }
        } catch (Exception e) {
        }
    }
}
