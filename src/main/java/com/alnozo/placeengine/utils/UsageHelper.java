/*
 * Reads the app's standby bucket and, when it is a non-active one, queries the type of the app's
 * own content provider; AlarmScheduler does this before setting alarms or jobs. getStandbyState
 * returns a StandbyState pairing the bucket with a bracketed label. formatDuration renders
 * milliseconds as a bracketed minutes-and-seconds string.
 */
package com.alnozo.placeengine.utils;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

public final class UsageHelper {

    /**
     * Immutable pair of bucket value and label. The label is empty for any bucket without a case
     * in getStandbyState, such as restricted (45).
     */
    public final static class StandbyState {
        public final String label;
        public final int bucket;
        public StandbyState(String label, int bucket) { this.bucket = bucket; this.label = label; }
        public final int getBucket() { return bucket; }
    }

    /**
     * On Android 9+ this builds a content URI from the package name plus ".plengiProvider", calls
     * getType and discards the result. Any Exception or Error is swallowed, and older releases do
     * nothing.
     */
    public final static void touchProvider(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Uri providerUri = Uri.parse("content://" + context.getPackageName() + ".plengiProvider");
                context.getContentResolver().getType(providerUri);
            } catch (Exception | Error e) {
            }
        }
    }

    /**
     * The active bucket (10) and exempted are not listed, so only the four buckets below reach
     * touchProvider.
     */
    public final static void touchProviderIfStandby(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                StandbyState standbyState = getStandbyState(context);
                switch (standbyState.bucket) {
                    case UsageStatsManager.STANDBY_BUCKET_WORKING_SET: // 20
                    case UsageStatsManager.STANDBY_BUCKET_FREQUENT: // 30
                    case UsageStatsManager.STANDBY_BUCKET_RARE: // 40
                    case UsageStatsManager.STANDBY_BUCKET_RESTRICTED: // 45
                        touchProvider(context);
                        break;
                }
            } catch (Exception | Error e) {
            }
        }
    }

    /**
     * Android 9+ reports the real bucket. Android 6–8 only knows inactive or not, mapped to -1 or
     * STANDBY_BUCKET_ACTIVE. Below Android 6 the bucket is 0 with an empty label, and a missing
     * UsageStatsManager leaves ACTIVE with an empty label.
     */
    public final static StandbyState getStandbyState(Context context) {

        int bucket = UsageStatsManager.STANDBY_BUCKET_ACTIVE;
        String label = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            UsageStatsManager us = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
            if(us != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        bucket = us.getAppStandbyBucket();
                    } else {
                        if(us.isAppInactive(context.getPackageName())) {
                            // 비활성 앱
                            bucket = -1;
                        } else {
                            bucket = UsageStatsManager.STANDBY_BUCKET_ACTIVE;
                        }
                    }
                } catch (Exception e) {
                    // A failed query counts as active, which touchProviderIfStandby then ignores.
                    bucket = UsageStatsManager.STANDBY_BUCKET_ACTIVE;
                }

                switch(bucket) {
                    case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                        label = "[active]";
                        break;
                    case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                        label = "[working_set]";
                        break;
                    case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                        label = "[frequent]";
                        break;
                    case UsageStatsManager.STANDBY_BUCKET_RARE:
                        label = "[rare]";
                        break;
                    case 5: // exempted
                        label = "[exempted]";
                        break;
                    case -1:
                        label = "[inactive]";
                        break;
                }
            }
        } else {
            bucket = 0;
        }
        return new StandbyState(label, bucket);
    }

    // ms 단위 시간을 "[Xm Ys]" 형태 문자열로 변환
    public final static String formatDuration(long time_delta_ms) {
        // Zero and negative inputs give an empty string rather than "[]".
        if (time_delta_ms <= 0) return "";

        int m = (int) (time_delta_ms / 60000);
        // 125000 ms gives m = 2 and s = (125000 − 120000) / 1000 = 5, so the result is "[2m5s]".
        // 60000 gives "[1m]", and 500 gives "[]" because both parts are 0.
        int s = (int) (time_delta_ms - m *1000*60L) / 1000;

        String duration_str = "[";
        if (m > 0) {
            duration_str += "" + m + "m";
        }
        if (s > 0) {
            duration_str += "" + s + "s";
        }
        duration_str += "]";
        return duration_str;
    }
}
