/*
 * Resolves the log directory path and creates directories on demand. logDir is null until
 * initLogDir sets it: on Android 6+ it points into the app's external Documents folder, and below
 * that into the shared external storage root.
 */
package com.alnozo.placeengine.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public final class LogDirectory {

    public static String logDir;
    public static String logBackupDir;

    public final static void initLogDir(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Null while external storage is unavailable; logDir then stays unset.
            File documents = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            if (documents != null) logDir = documents.getAbsolutePath() + "/log/";
        } else {
            logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/log/com.alnozo.placeengine/";
        }
    }

    public final static void createDirectory(String dirPath) {
        File logPath = new File(dirPath);
        if (!logPath.exists()) {
            // mkdirs also creates missing parent directories; its false result on failure is
            // ignored.
            logPath.mkdirs();
        }
    }
}
