package com.navercorp.ntracker.ntrackersdk.util

import android.content.Context
import android.os.Build

/**
 * The device and app facts that the user agent and the verbose logs carry.
 */
class DeviceInfo(context: Context) {
    val platformVersion: String = Build.VERSION.RELEASE
    val model: String = Build.MODEL
    val appVersionName: String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    } catch (e: Exception) {
        ""
    }

    /**
     * True only for the first call after install, as SharedPreferenceManager keeps it.
     */
    fun isFirstOpen(): Boolean = SharedPreferenceManager.isFirstOpen()
}
