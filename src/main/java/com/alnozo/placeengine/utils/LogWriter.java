/*
 * Routes a message to android.util.Log by numeric level, with 1 through 6 mapping to verbose,
 * debug, info, warn, error and wtf.
 */
package com.alnozo.placeengine.utils;

import android.util.Log;

public final class LogWriter {

    public final static void writeLog(int level, String tag, String msg) {
        switch (level) {
            case 1:
                Log.v(tag, msg);
                return;
            case 2:
                Log.d(tag, msg);
                return;
            case 3:
                Log.i(tag, msg);
                return;
            case 4:
                Log.w(tag, msg);
                return;
            case 5:
                Log.e(tag, msg);
                return;
            case 6:
                Log.wtf(tag, msg);
                return;
            // Levels outside 1–6 are dropped without output.
            default:
                return;
        }
    }
}
