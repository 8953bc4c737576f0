/*
 * Holds the process-wide tracker configuration and identity in one shared instance, reached
 * through the companion's instance field. init must run first with a non-null context: it sets the
 * lateinit fields, gets the device ID and sampling index, builds the user-agent string and starts
 * a session. Most other methods read those fields and throw UninitializedPropertyAccessException
 * if init never completed. The app set ID and advertising ID are filled later by separate update
 * calls. User properties and the cookie provider feed the JSON string and HTTP headers. The userID
 * setter and three other setters are synchronized on the instance.
 */
package com.navercorp.ntracker.ntrackersdk

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogType
import com.navercorp.ntracker.ntrackersdk.model.NTrackerSamplingInfo
import com.navercorp.ntracker.ntrackersdk.util.AdvertisingIdUtil
import com.navercorp.ntracker.ntrackersdk.util.ClientIdUtils
import com.navercorp.ntracker.ntrackersdk.util.DeviceInfo
import com.navercorp.ntracker.ntrackersdk.util.GLog
import org.json.JSONObject
import java.security.NoSuchAlgorithmException
import kotlin.math.abs
import kotlin.math.min

/**
 * Consumer 에서 NTracker 초기화 API 제공 시 해당 API 의 설정값을 저장하는 컨테이너
 */
class NTrackerContext private constructor() {

    lateinit var serviceID: String
        private set
    lateinit var appContext: Context
        private set
    var phase: NTrackerPhase = NTrackerPhase.RELEASE
        private set

    lateinit var loggingOptions: Set<NTrackerLoggingOption>
        private set

    lateinit var deviceInfo: DeviceInfo
        private set
    private lateinit var samplingInfo: NTrackerSamplingInfo
    private lateinit var userAgent: String

    var deviceID = ""
        private set

    var sessionId = ""
        private set

    var adid = ""
        private set

    var appSetID = ""
        private set

    var userID = ""
        @Synchronized set

    var nidIDNO = ""
        private set

    /**
     * The map is the source of truth, and userPropertyString is a JSON snapshot of it rebuilt on
     * every setUserProperty call, so readers get a ready string without serializing.
     */
    private val userProperty: MutableMap<String, String> = mutableMapOf()
    var userPropertyString = ""
        private set

    fun isExternalBuild() = "ntrackerExt".contentEquals("ntrackerExt")

    private var cookieProvider: NTrackerCookieProvider = object : NTrackerCookieProvider {
        override fun getCookie(): String? = null
    }

    /**
     * Wall-clock time at construction, used as the fixed prefix of every session ID this instance
     * makes, while session start uses the monotonic clock so elapsed durations ignore clock
     * changes.
     */
    private val instanceStartTime = System.currentTimeMillis()
    var sessionStartElapsedRealTime = SystemClock.elapsedRealtime()
        private set

    val contextCreateTime = SystemClock.elapsedRealtime()

    @Throws(NoSuchAlgorithmException::class)
    fun init(appContext: Context?, serviceID: String, loggingOption: Set<NTrackerLoggingOption>, phase: NTrackerPhase) {
        // Returning here happens before any field is assigned, so every lateinit field stays unset
        // and later calls that read them will throw.
        if (appContext == null) {
            GLog.e(TAG, "App Context is NULL. NTracker Init Fail.")
            return
        }

        deviceInfo = DeviceInfo(appContext)
        this.appContext = appContext
        this.serviceID = serviceID
        loggingOptions = loggingOption
        this.phase = phase

        // retrieve deviceID
        deviceID = ClientIdUtils.getClientId(appContext)
        // init sampling index
        samplingInfo = NTrackerSamplingInfo(ClientIdUtils.getSamplingIndex(deviceID))

        // If the companion appName was set before init it wins; otherwise the service ID is used,
        // except that one particular service ID with no appName set falls back to the fixed name
        // below.
        val appName = if (isAppNameInitialized()) Companion.appName else serviceID

        userAgent = "nApps ("
            .plus("Android ")
            .plus(deviceInfo.platformVersion).plus("; ")
            .plus(deviceInfo.model).plus("; ")
            .plus(appName.takeIf { serviceID != "NAVER_MAIN_APP" || isAppNameInitialized() } ?: "naverapp").plus("; ")
            .plus(deviceInfo.appVersionName)
            .plus(") ntracker-sdk/".plus(sdkVersion))

        // reset session
        resetSession()
    }

    /**
     * complete is invoked exactly once on every handled path: Play services unavailable, task
     * success, task failure, or the AppSet class absent at runtime. appContext must already be set
     * by init.
     */
    fun updateAppSetID(complete: () -> Unit) {
        try {
            // Probing the class first lets apps built without the app set library skip the lookup
            // instead of crashing.
            Class.forName("com.google.android.gms.appset.AppSet")
            val api = GoogleApiAvailability.getInstance()

            if (api.isGooglePlayServicesAvailable(appContext) != ConnectionResult.SUCCESS) {
                complete()
                return
            }

            val client = AppSet.getClient(appContext)
            val task = client.appSetIdInfo
            task.addOnSuccessListener { appSetInfo ->
                appSetID = appSetInfo.id
                GLog.i(TAG, "appSetID is ${appSetInfo.id} (scope: ${if (appSetInfo.scope == AppSetIdInfo.SCOPE_APP) "APP" else "DEVELOPER"})")
                complete()
            }.addOnFailureListener {
                GLog.i(TAG, "appSetID update failed.")
                complete()
            }
        } catch (e: ClassNotFoundException) {
            complete()
        }
    }

    @Synchronized
    fun setNidIdNo(nidIDNO: String) {
        this.nidIDNO = nidIDNO
    }

    @Synchronized
    fun setUserProperty(name: String, value: String) {
        if (value.isBlank()) {
            userProperty.remove(name)
        } else {
            userProperty[name] = value
        }
        try {
            // On a serialization error the string is cleared rather than left stale relative to
            // the map.
            userPropertyString = JSONObject(userProperty).toString()
        } catch (e: Exception) {
            e.printStackTrace()
            userPropertyString = ""
        }
    }

    @Synchronized
    fun setCookieProvider(cookieProvider: NTrackerCookieProvider) {
        this.cookieProvider = cookieProvider
    }

    fun resetSession() {
        sessionStartElapsedRealTime = SystemClock.elapsedRealtime()
        // The ID is the start time in seconds in base 32, followed by the seconds since start
        // padded to five base-32 digits and capped at 33554431, the largest five-digit value.
        // Example: a start of 1,000,000 ms gives "v8", and 40 s later gives "00018", so the ID is
        // "v800018".
        sessionId = (instanceStartTime / 1000).toString(32).plus(
            (min(abs((System.currentTimeMillis() - instanceStartTime) / 1000), 33554431).toString(32)).padStart(5, '0')
        )
    }

    /**
     * Marks the session start; a new session ID is made only when newID is true.
     */
    fun startNewSession(newID: Boolean) {
        if (newID) resetSession() else sessionStartElapsedRealTime = SystemClock.elapsedRealtime()
    }

    fun updateADID() {
        // The advertising ID lookup must not run on the main thread, so a call from there is
        // logged and ignored.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            GLog.e(TAG, "'UpdateADID' Must be called from Worker Thread!!")
            return
        }

        if (loggingOptions.contains(NTrackerLoggingOption.COLLECT_ADID)) {
            // A null advertising info result stores an empty string rather than keeping the old
            // value.
            adid = AdvertisingIdUtil.getAdvertisingInfo(appContext)?.id ?: ""

            GLog.d(TAG, "ADID is $adid")
        }
    }

    fun startTrackIAB() {
        if (loggingOptions.contains(NTrackerLoggingOption.COLLECT_IAB)) {
        }
    }

    fun stopTrackIAB() {
        if (loggingOptions.contains(NTrackerLoggingOption.COLLECT_IAB)) {
        }
    }

    fun checkIAB() {
        if (loggingOptions.contains(NTrackerLoggingOption.COLLECT_IAB)) {

        }
    }

    /**
     * False until configure sets the sampling info, so an unconfigured tracker logs nothing.
     */
    fun isSamplingLog(type: NTrackerLogType, eventName: String? = null): Boolean {
        return ::samplingInfo.isInitialized && samplingInfo.checkSendLog(type, eventName)
    }

    /**
     * Unlike isSamplingLog this has no initialization guard, so it throws if called before init.
     */
    fun isSampledDevice() = samplingInfo.isSampleDevice()

    fun httpHeader(): Map<String, String> {
        // The default provider returns null, so the Cookie header appears only after
        // setCookieProvider installs one that returns a value.
        val cookie = cookieProvider.getCookie()
        return listOfNotNull(
            HTTP_HEADER_CONNECTION to "close",
            HTTP_HEADER_USERAGENT to userAgent,
            cookie?.let { value ->
                HTTP_HEADER_COOKIE to value
            }
        ).toMap()
    }

    fun collectorUrl(): String {
        // Before init the phase defaults to RELEASE and the service ID is unset, so the bare
        // release base is returned.
        return when(phase) {
            NTrackerPhase.RELEASE -> COLLECTOR_SERVER_ADDRESS_RELEASE
            NTrackerPhase.DEBUG -> COLLECTOR_SERVER_ADDRESS_DEBUG
        }.let { baseUrl ->
            if (this::serviceID.isInitialized) baseUrl.plus(serviceID) else baseUrl
        }
    }

    private val HTTP_HEADER_CONNECTION = "Connection"
    private val HTTP_HEADER_COOKIE = "Cookie"
    private val HTTP_HEADER_USERAGENT = "User-Agent"

    companion object {
        internal const val TAG = "NTrackerContext"
        const val sdkVersion = "1.0.0"
        /**
         * Created when the companion initializes; it must be declared before the address fields
         * below, which call isExternalBuild on it during that same initialization.
         */
        @JvmField
        val instance = NTrackerContext()
        @JvmStatic
        fun getInstance() = instance

        lateinit var appName: String
        private fun isAppNameInitialized() = ::appName.isInitialized

        private val COLLECTOR_SERVER_ADDRESS_RELEASE = if (instance.isExternalBuild()) "https://ext-collector.example/app/v1/" else "https://collector.example/app/v1/"
        private val COLLECTOR_SERVER_ADDRESS_DEBUG = if (instance.isExternalBuild()) "https://ext-collector-stg.example/app/v1/" else "https://collector-stg.example/app/v1/"

        fun collectorUrls() = listOf(COLLECTOR_SERVER_ADDRESS_DEBUG, COLLECTOR_SERVER_ADDRESS_RELEASE)

        const val minLongValue = 2222222222L
    }
}
