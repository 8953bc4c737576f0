/*
 * Keeps tracker state in one private SharedPreferences file: first-open time, ad click IDs,
 * install referrer data, sampling info and an ADID flag. init must run before any other member,
 * because every member reads the lateinit store. Every write goes through the local edit helper,
 * which commits synchronously. Saving install referrer data also passes its referrer string to
 * updateClickLinkInfo, so stored click IDs can come from either a deep link or the referrer.
 */
package com.navercorp.ntracker.ntrackersdk.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Patterns
import com.navercorp.ntracker.ntrackersdk.util.InstallReferrerUtil.InstallReferrerInfo

@SuppressLint("ApplySharedPref")
object SharedPreferenceManager {

    private val TAG = SharedPreferenceManager::class.java.simpleName

    private const val NTRACKER_SHAREDPREFERENCE_NAME = "NTracker_SharedPreference"
    private const val PREF_MODE = Context.MODE_PRIVATE

    private const val KEY_FIRST_OPEN_TIME = "NTracker_FirstOpenTime"
    private const val PARAM_KEY_GFA_CLICK_ID = "gfa_click_id"
    private const val KEY_GFA_CLICK_ID = "NTracker_GFA_Click_ID"
    private const val PARAM_KEY_SA_CLICK_ID = "sa_click_id"
    private const val KEY_SA_CLICK_ID = "NTracker_SA_Click_ID"
    private const val KEY_INSTALLREFERRER_URL = "NTracker_InstallReferrer_URL"
    private const val KEY_INSTALLREFERRER_CLICK_TIME = "NTracker_InstallReferrer_Click_Time"
    private const val KEY_INSTALLREFERRER_INSTALL_TIME = "NTracker_InstallReferrer_Install_Time"
    private const val KEY_INSTALLREFERRER_FETCH_TIME = "NTracker_InstallReferrer_FetchTime"
    private const val KEY_ADID_COLLECTED = "NTracker_ADID_Collected"
    private const val KEY_SAMPLING_INFO = "NTracker_SamplingInfo"

    private lateinit var sharedPreferences: SharedPreferences

    fun init(context: Context) {
        sharedPreferences =
            context.getSharedPreferences(NTRACKER_SHAREDPREFERENCE_NAME, PREF_MODE)
    }

    /**
     * Runs operation on a fresh editor and then commits, blocking until the write is done, so a
     * read straight after a setter sees the new value; the ApplySharedPref suppression covers this
     * commit.
     */
    private fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = this.edit()
        operation(editor)
        editor.commit()
    }

    fun setSamplingInfo(value: String) {
        sharedPreferences.edit {
            it.putString(KEY_SAMPLING_INFO, value)
        }
    }

    /**
     * Returns an empty string when nothing has been stored yet.
     */
    fun getSamplingInfo(): String = sharedPreferences.getString(KEY_SAMPLING_INFO, "").orEmpty()


    /**
     * Returns true only when no first-open time is stored yet, and that call stores the current
     * time, so later calls return false.
     */
    fun isFirstOpen(): Boolean {
        return if (sharedPreferences.getLong(KEY_FIRST_OPEN_TIME, 0) > 0) false else true.also {
            sharedPreferences.edit {
                it.putLong(KEY_FIRST_OPEN_TIME, System.currentTimeMillis())
            }
        }
    }

    /**
     * Each parameter overwrites its stored ID only when it is present in the URI; for example
     * "?sa_click_id=7" replaces the SA ID and leaves a stored GFA ID as it was.
     */
    fun updateClickLinkInfo(uri: Uri) {
        uri.getQueryParameter(PARAM_KEY_GFA_CLICK_ID)?.let { gfaClickId ->
            GLog.d(TAG, "update $PARAM_KEY_GFA_CLICK_ID : $gfaClickId")
            sharedPreferences.edit {
                it.putString(KEY_GFA_CLICK_ID, gfaClickId)
            }
        }

        uri.getQueryParameter(PARAM_KEY_SA_CLICK_ID)?.let { saClickId ->
            GLog.d(TAG, "update $PARAM_KEY_SA_CLICK_ID : $saClickId")
            sharedPreferences.edit {
                it.putString(KEY_SA_CLICK_ID, saClickId)
            }
        }
    }

    /**
     * Returns null when neither ID is stored or both are empty; otherwise builds a map keyed by
     * the query parameter names and leaves out an empty ID.
     */
    fun getClickLinkData(): Map<String, Any>? {
        val gfaClickId = sharedPreferences.getString(KEY_GFA_CLICK_ID, null)
        val saClickId = sharedPreferences.getString(KEY_SA_CLICK_ID, null)

        if (gfaClickId.isNullOrEmpty() && saClickId.isNullOrEmpty()) {
            return null
        }

        return listOfNotNull(
            if (gfaClickId.isNullOrEmpty()) null else Pair(PARAM_KEY_GFA_CLICK_ID, gfaClickId),
            if (saClickId.isNullOrEmpty()) null else Pair(PARAM_KEY_SA_CLICK_ID, saClickId)
        ).toMap()
    }


    /**
     * Only a non-null setInstallReferrerInfo call writes the fetch time, so this stays false until
     * one has happened.
     */
    fun getInstallReferrerFetched() = sharedPreferences.getLong(KEY_INSTALLREFERRER_FETCH_TIME, 0) > 0

    /**
     * Returns data only when all three parts are set; for example, a stored click time of 0 gives
     * null even if the URL is present.
     */
    fun getInstallReferrerInfo(): InstallReferrerInfo? {
        val referrerUrl = sharedPreferences.getString(KEY_INSTALLREFERRER_URL, "").orEmpty()
        val clickTime = sharedPreferences.getLong(KEY_INSTALLREFERRER_CLICK_TIME, 0)
        val installTime = sharedPreferences.getLong(KEY_INSTALLREFERRER_INSTALL_TIME, 0)

        if (referrerUrl.isNotEmpty() && clickTime > 0 && installTime > 0) {
            return InstallReferrerInfo(referrerUrl, clickTime, installTime)
        }
        return null
    }

    /**
     * A null value commits an empty edit, so any stored referrer data and the fetched flag stay
     * unchanged.
     */
    fun setInstallReferrerInfo(value: InstallReferrerInfo?) {
        GLog.d(TAG, "update install referrer. ($value)")
        sharedPreferences.edit {
            value?.let { info ->
                it.putLong(KEY_INSTALLREFERRER_FETCH_TIME, System.currentTimeMillis())
                it.putString(KEY_INSTALLREFERRER_URL, info.referrer)
                it.putLong(KEY_INSTALLREFERRER_CLICK_TIME, info.clickTimeStamp)
                it.putLong(KEY_INSTALLREFERRER_INSTALL_TIME, info.installTimestamp)
            }
        }

        if (value != null) {
            value.referrer?.let { referrer ->
                // A referrer that is not a full URL is treated as a bare query string
                val uri = if (Patterns.WEB_URL.matcher(referrer).matches()) {
                    Uri.parse(referrer)
                } else {
                    // For example "gfa_click_id=abc" becomes "?gfa_click_id=abc", which Uri.parse
                    // reads as a query, so getQueryParameter can find the ID.
                    Uri.parse(if (!referrer.startsWith('?')) "?$referrer" else referrer)
                }
                updateClickLinkInfo(uri)
            }
        }
    }

    fun setAdidCollected(value: Boolean) {
        sharedPreferences.edit {
            it.putBoolean(KEY_ADID_COLLECTED, value)
        }
    }

    /**
     * Returns false until setAdidCollected stores a value.
     */
    fun getAdidCollected(): Boolean = sharedPreferences.getBoolean(KEY_ADID_COLLECTED, false)
}
