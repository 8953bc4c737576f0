package com.navercorp.ntracker.ntrackersdk.util

import android.content.Context
import android.provider.Settings
import com.navercorp.ntracker.ntrackersdk.NTrackerContext
import com.navercorp.ntracker.ntrackersdk.NTrackerLoggingOption
import java.math.BigInteger
import java.security.NoSuchAlgorithmException
import java.util.UUID

object ClientIdUtils {
    private const val PREF_NAME = "NTracker_ClientID"
    private const val KEY_CLIENT_ID = "NTracker_ClientID"
    private const val SAMPLING_RANGE = 100L

    /**
     * The MD5 of the Android ID when COLLECT_ANDROIDID is set and the ID exists, else a random ID
     * kept in preferences.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun getClientId(context: Context): String {
        if (NTrackerContext.getInstance().loggingOptions.contains(NTrackerLoggingOption.COLLECT_ANDROIDID)) {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            if (!androidId.isNullOrEmpty()) return StringUtils.hashMD5(androidId)
        }
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_CLIENT_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_CLIENT_ID, it).apply()
        }
    }

    /**
     * A stable index in 0..99 from the MD5 of the client ID.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun getSamplingIndex(clientId: String): Int {
        return BigInteger(StringUtils.hashMD5(clientId), 16).mod(BigInteger.valueOf(SAMPLING_RANGE)).toInt()
    }
}
