/*
 * Two lifecycle callbacks share one counter of started activities, so the session follows the
 * whole app and not any single screen. If no Application can be reached, onCreate returns false
 * and registers nothing. Every data method returns null or zero, so queries through this provider
 * find nothing.
 */
package com.navercorp.ntracker.ntrackersdk

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

/**
 * Created from the manifest before Application.onCreate. It serves no data; it follows the app
 * to the foreground and the background: the first started activity starts the tracker session,
 * and stopping the last one stops it.
 */
class NTrackerInitProvider : ContentProvider() {

    /**
     * Only the lifecycle callbacks change this, and they run on the main thread, so no lock is
     * used.
     */
    private var startedActivities = 0

    override fun onCreate(): Boolean {
        val application = context?.applicationContext as? Application ?: return false
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // Post-increment tests the old value, so the step from 0 to 1 starts the session.
                // When moving between screens, the next activity starts before the previous one
                // stops, so the count stays above zero.
                if (startedActivities++ == 0) {
                    NTrackerCore.startSession(activity.javaClass.simpleName)
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // Pre-decrement tests the new value, so the session stops only on the step from 1
                // to 0, when the last visible activity stops.
                if (--startedActivities == 0) {
                    NTrackerCore.stopSession(activity.javaClass.simpleName)
                }
            }

            // These events don't change the count.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
