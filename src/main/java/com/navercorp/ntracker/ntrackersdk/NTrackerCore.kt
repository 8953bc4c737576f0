/*
 * Entry point that sets up tracking once and then turns calls from the app into log objects handed
 * to a shared dispatcher. configure validates the service ID, initializes NTrackerContext and
 * builds the single NTrackerCore, whose init wires an EventDelivery, a HeartbeatDelivery and an
 * EventDispatcher that feeds the EventDelivery. The static track and set methods check sampling
 * and initialization, build a log from NTrackerContext and pass it to sharedInstance.offer.
 * startSession and stopSession start the delivery components and heartbeat and record session
 * logs; external builds send conversion events instead. configure must succeed first, or most
 * calls return without doing anything.
 */
package com.navercorp.ntracker.ntrackersdk

import android.content.Context
import android.text.TextUtils

import com.navercorp.ntracker.ntrackersdk.Log.LogBase
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerEventLogBase
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogConversionEvent
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogCustomEvent
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogIAB
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogPredefineEvent
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogSessionEnd
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogSessionStart
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogSetUserID
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogType
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogAppOpen
import com.navercorp.ntracker.ntrackersdk.network.NTrackerHttpsURLConnectionClient
import com.navercorp.ntracker.ntrackersdk.network.NTrackerNetworkClient
import com.navercorp.ntracker.ntrackersdk.system.EventDelivery
import com.navercorp.ntracker.ntrackersdk.system.EventDispatcher
import com.navercorp.ntracker.ntrackersdk.system.HeartbeatDelivery
import com.navercorp.ntracker.ntrackersdk.util.GLog
import com.navercorp.ntracker.ntrackersdk.util.InstallReferrerUtil
import com.navercorp.ntracker.ntrackersdk.util.SharedPreferenceManager

import java.util.UUID

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * Holds the three delivery components for one configured tracker; the constructor is private, so
 * the only instance is the one configure stores in sharedInstance, and both take their collector
 * URL from NTrackerContext.
 */
class NTrackerCore private constructor(private val appContext: Context, private val networkClient: NTrackerNetworkClient) {
    private val eventDelivery: EventDelivery?
    private val heartbeatDelivery: HeartbeatDelivery?
    private val eventDispatcher: EventDispatcher?

    init {
        val collectorUrl = NTrackerContext.getInstance().collectorUrl()
        GLog.always(TAG, "using collector $collectorUrl")
        // Event delivery and heartbeat delivery share the collector URL and network client and
        // differ only in the path argument: empty here, "/heartbeat" below.
        this.eventDelivery = EventDelivery(this.appContext, collectorUrl, "", this.networkClient)
        GLog.i(TAG, "event delivery is started.")
        this.heartbeatDelivery = HeartbeatDelivery(this.appContext, collectorUrl, "/heartbeat", this.networkClient)
        GLog.i(TAG, "heartbeat delivery is started.")
        // The dispatcher is built after eventDelivery because it takes that instance; the
        // heartbeat delivery is not given to it and is only started and stopped by the session
        // methods.
        this.eventDispatcher = EventDispatcher(this.appContext, this.eventDelivery)
        GLog.i(TAG, "event dispatcher is started.")
    }

    /**
     * Any exception from the dispatcher is logged and dropped, so a tracking call never throws
     * into the calling app code.
     */
    fun offer(log: LogBase) {
        try {
            this.eventDispatcher?.offer(log)
        } catch (ex: Exception) {
            GLog.e(TAG, "failed to offer event to dispatcher.", ex)
        }
    }

    companion object {
        private const val TAG: String = "NTrackerCore"

        private const val MAX_SERVICE_ID_LENGTH: Int = 100
        private const val MAX_EVENT_NAME_LENGTH: Int = 100

        /**
         * A non-null value is what isInitialized checks; it is set only by configure and set back
         * to null if configure's setup throws.
         */
        internal var sharedInstance: NTrackerCore? = null

        const val InfoKeyDeviceID: String = "InfoKeyDeviceID"
        const val InfoKeySDKVersion: String = "InfoKeySDKVersion"

        @JvmStatic
        fun enableDebugLog(enable: Boolean) {
            GLog.setDebug(enable)
        }

        @JvmStatic
        fun setAppName(appName: String) {
            NTrackerContext.appName = appName
        }

        /**
         * Stores the user ID on the context, then sends a SET_USER_ID log only if that log type is
         * sampled; before configure it does nothing.
         */
        @JvmStatic
        fun setUserID(userID: String) {
            // NTracker가 비활성화된 경우 처리하지 않는다.
            if (!isInitialized()) {
                GLog.d(TAG, "NTracker is not initialized. Cannot set userID")
                return
            }
            // 사용자 ID 설정
            NTrackerContext.getInstance().userID = userID
            // 샘플링 대상인 경우 SET_USER_ID 로그 수집
            if (NTrackerContext.getInstance().isSamplingLog(NTrackerLogType.SET_USER_ID)) {
                sharedInstance?.offer(NTrackerLogSetUserID(NTrackerContext.getInstance()))
            }
        }

        /**
         * Uses the same SET_USER_ID log type as setUserID, so either setter can emit that log when
         * sampled.
         */
        @JvmStatic
        fun setNidIdNo(idNo: String) {
            // NTracker가 비활성화된 경우 처리하지 않는다.
            if (!isInitialized()) {
                GLog.d(TAG, "NTracker is not initialized. Cannot set NID ID No.")
                return
            }
            // NID ID No 설정
            NTrackerContext.getInstance().setNidIdNo(idNo)
            // 샘플링 대상인 경우 SET_USER_ID 로그 수집
            if (NTrackerContext.getInstance().isSamplingLog(NTrackerLogType.SET_USER_ID)) {
                sharedInstance?.offer(NTrackerLogSetUserID(NTrackerContext.getInstance()))
            }
        }

        /**
         * Only stores the property on the context; unlike the ID setters, no log is sent here.
         */
        @JvmStatic
        fun setUserProperty(name: String, value: String) {
            // NTracker가 비활성화된 경우 처리하지 않는다.
            if (!isInitialized()) {
                GLog.d(TAG, "NTracker is not initialized. Cannot set User Property")
                return
            }
            // 사용자 속성 설정
            NTrackerContext.getInstance().setUserProperty(name, value)
        }

        fun isInitialized(): Boolean {
            return sharedInstance != null
        }

        /*初始化方法*/
        @Synchronized
        @JvmStatic
        @JvmOverloads
        fun configure(
            context: Context?,
            serviceID: String?,
            phase: NTrackerPhase = NTrackerPhase.RELEASE,
            loggingOptions: Set<NTrackerLoggingOption> = setOf(NTrackerLoggingOption.COLLECT_IAB, NTrackerLoggingOption.COLLECT_ADID, NTrackerLoggingOption.COLLECT_ANDROIDID),
            networkClient: NTrackerNetworkClient? = null
        ) {
            if (context == null) {
                GLog.e(TAG, "NTracker initialize fail. Context is null.")
                return
            }
            // A null application context returns without an error log, unlike a null context.
            val applicationContext = context.applicationContext ?: return
            // Runs before the already-initialized check, so it runs again on every call that has a
            // context.
            SharedPreferenceManager.init(applicationContext)
            // NTracker가 이미 초기화된 경우 처리하지 않고 반환한다.
            if (sharedInstance != null) {
                GLog.d(TAG, "NTracker is already initialized.")
                return
            }

            // The banner is logged before the service ID is checked, so it appears even when
            // configuration then fails.
            val edition = if (NTrackerContext.getInstance().isExternalBuild()) "external" else "internal"
            GLog.always(TAG, "-- NTracker SDK ------------")
            GLog.always(TAG, "- version : ${NTrackerContext.sdkVersion} ($edition)")
            GLog.always(TAG, "- projectID : ${serviceID ?: "Service ID is empty."}")
            GLog.always(TAG, "- phase : ${phase.name}")
            GLog.always(TAG, "- network : ${(if (networkClient == null) { "default" } else { "custom" })}")
            GLog.always(TAG, "---------------------------")

            // ServiceID 체크
            if (serviceID == null) {
                GLog.e(TAG, "NTracker initialize fail. Service ID is null.")
                return
            } else if (serviceID.trim { it <= ' ' }.isEmpty()) {
                GLog.e(TAG, "NTracker initialize fail. Service ID is invalid.")
                return
            } else if (serviceID.isEmpty()) {
                GLog.e(TAG, "NTracker initialize fail. Service ID is empty.")
                return
            } else if (serviceID.length > MAX_SERVICE_ID_LENGTH) {
                GLog.e(TAG, "NTracker initialize fail. Service ID exceeds $MAX_SERVICE_ID_LENGTH characters.")
                return
            }

            // If context init or core construction throws, sharedInstance is reset to null, so
            // later calls act as if not configured and configure can be called again.
            try {
                // NTracker context 초기화
                val trackerContext: NTrackerContext = NTrackerContext.getInstance()
                // The context is initialized before the core is built because the core's init
                // reads the collector URL from NTrackerContext.
                trackerContext.init(applicationContext, serviceID, loggingOptions, phase)
                // NTracker core 초기화
                sharedInstance = NTrackerCore(applicationContext, networkClient ?: NTrackerHttpsURLConnectionClient())


                // 유입코드
                trackerContext.updateAppSetID {
                    // Internal builds send an APP_OPEN log if it is sampled. External builds fetch
                    // install referrer data and then send app_first_open (only on first open)
                    // followed by app_open as conversion events.
                    if (!NTrackerContext.getInstance().isExternalBuild()) {
                        // 앱 실행 로그 기록
                        if (trackerContext.isSamplingLog(NTrackerLogType.APP_OPEN)) {
                            sharedInstance?.offer(NTrackerLogAppOpen(trackerContext))
                        }
                    } else {
                        InstallReferrerUtil.fetch(applicationContext, object: InstallReferrerUtil.InstallReferrerCallback {
                            // referrerInfo may be null, in which case the conversion events are
                            // sent with a null installReferrer.
                            override fun onReceiveReferrerInfo(referrerInfo: InstallReferrerUtil.InstallReferrerInfo?) {
                                // 첫번째 실행인 경우 앱 첫번재 실행 로그 기록
                                if (trackerContext.deviceInfo.isFirstOpen()) {
                                    trackConversionEvent("app_first_open", installReferrer = referrerInfo?.referrer)
                                }
                                // 앱 실행 로그 기록
                                trackConversionEvent("app_open", installReferrer = referrerInfo?.referrer)
                            }
                        })
                    }
                }
            } catch (ex: Exception) {
                // NTracker core 종료 처리
                sharedInstance = null
                GLog.e(TAG, "NTracker initialization is failed. : ${ex.message}")
            }
        }

        @JvmStatic
        fun isSampledDevice(): Boolean {
            return NTrackerContext.getInstance().isSampledDevice()
        }

        @JvmStatic
        fun getSDKInfos(): Map<String, Any?> {
            // Returns two entries, keyed by the public InfoKey constants, with the context's
            // device ID and the SDK version.
            return mapOf(
                Pair(InfoKeyDeviceID, NTrackerContext.getInstance().deviceID),
                Pair(InfoKeySDKVersion, NTrackerContext.sdkVersion),
            )
        }

        @JvmStatic
        fun setCookieProvider(provider: NTrackerCookieProvider) {
            // NTracker가 비활성화된 경우 처리하지 않는다.
            if (!isInitialized()) {
                GLog.d(TAG, "NTracker is not initialized. Cannot set Cookie Provider")
                return
            }
            // 쿠키 제공자 설정
            NTrackerContext.getInstance().setCookieProvider(provider)
        }

        fun getCollectorUrls(): List<String> {
            return NTrackerContext.collectorUrls()
        }

        fun getLoggingOptions(): Set<NTrackerLoggingOption> {
            return NTrackerContext.getInstance().loggingOptions
        }

        fun isSamplingPerfLog(name: String): Boolean {
            return NTrackerContext.getInstance().isSamplingLog(NTrackerLogType.PREDEFINE_EVENT, name)
        }

        /**
         * Checks sampling for CUSTOM_EVENT with this name first; the private trackEvent then
         * checks the name and initialization before offering the log.
         */
        @JvmStatic
        @JvmOverloads
        fun trackEvent(name: String, parameters: Map<String, Any>, tags: Map<String, String>? = null, immediate: Boolean = true) {
            // NTracker가 비활성화된 경우 처리 하지 않는다.
            if (!NTrackerContext.getInstance().isSamplingLog(NTrackerLogType.CUSTOM_EVENT, name)) {
                return
            }
            // 이벤트 로그를 생성한다.
            val log = NTrackerLogCustomEvent(NTrackerContext.getInstance(), immediate, name, parameters, tags)
            // 이벤트 로그를 전송한다.
            trackEvent(log)
        }

        @JvmStatic
        @JvmOverloads
        fun trackPredefineEvent(name: String, parameters: Map<String, Any>, tags: Map<String, String>? = null, immediate: Boolean = true) {
            // NTracker가 비활성화된 경우 처리 하지 않는다.
            if (!NTrackerContext.getInstance().isSamplingLog(NTrackerLogType.PREDEFINE_EVENT, name)) {
                return
            }
            // 이벤트 로그를 생성한다.
            val log = NTrackerLogPredefineEvent(NTrackerContext.getInstance(), immediate, name, parameters, tags)
            // 이벤트 로그를 전송한다.
            trackEvent(log)
        }

        /**
         * Checks the name before initialization, so an invalid name is logged as an error even
         * when the tracker is not configured.
         */
        private fun trackEvent(log: NTrackerEventLogBase) {
            // 이벤트 ID를 추출한다.
            val eventName = log.getEventName()
            // 로그 이름이 유효하지 않은 경우 전송 처리를 하지 않는다.
            if (!eventName.isValidEventName()) {
                return
            }
            // NTracker가 비활성화된 경우 처리 하지 않는다.
            if (!isInitialized()) {
                return
            }
            // 이벤트 전송 요청
            sharedInstance?.offer(log)
        }

        /**
         * Adds fixed conversion fields to the caller's parameters. Because plus lets the
         * right-hand map win on duplicate keys, a caller value for a key such as "type" is
         * replaced with "custom.conversion". With no parameters, only the fixed fields are sent.
         */
        @JvmStatic
        fun trackConversionEvent(name: String, parameters: Map<String, Any>? = null, referrer: String? = null, installReferrer: String? = null, immediate: Boolean = true) {
            // NTracker가 비활성화된 경우 처리 하지 않는다.
            if (!NTrackerContext.getInstance().isSamplingLog(NTrackerLogType.CONVERSION_EVENT, name)) {
                return
            }

            // attribution_info is added only when stored click-link data is non-null and
            // non-empty; otherwise the pair is null and listOfNotNull drops it.
            val attributionInfo = SharedPreferenceManager.getClickLinkData()
            val conversionParams = listOfNotNull<Pair<String, Any>>(
                Pair("evt_ts", System.currentTimeMillis()),
                Pair("evt_key", UUID.randomUUID().toString().lowercase()),
                Pair("evt_source", "ntracker"),
                Pair("type", "custom.conversion"),
                Pair("conv_type", name),
                attributionInfo?.let { if (it.isNotEmpty()) { Pair("attribution_info", attributionInfo) } else { null } }
            ).toMap()

            // 이벤트 로그를 생성한다.
            val log = NTrackerLogConversionEvent(NTrackerContext.getInstance(), immediate, name, parameters?.plus(conversionParams)
                ?: conversionParams, referrer, installReferrer)
            // 이벤트 로그를 전송한다.
            trackEvent(log)
        }

        /**
         * Sends app_first_adid at most once per install, as tracked by the stored flag. If the ad
         * ID is still empty, nothing is sent and the flag stays false, so the check repeats on
         * later session starts and stops. Synchronized because it is called from both the
         * startSession worker thread and stopSession.
         */
        @Synchronized
        internal fun checkADIDCollect() {
            // 광고 ID가 수집되지 않은 경우 광고 ID 수집 이벤트 전송
            if (!SharedPreferenceManager.getAdidCollected() && NTrackerContext.getInstance().adid.isNotEmpty()) {
                // AdID 로그 기록
                trackConversionEvent("app_first_adid")
                SharedPreferenceManager.setAdidCollected(true)
            }
        }

        /**
         * Accepts names of 1 to 100 characters made only of ASCII letters, digits, '_', '.' and
         * '-'. For example, "purchase.done" passes and "buy now" fails on the space. The regex
         * allows an empty string, but the length check has already rejected it.
         */
        private fun String.isValidEventName(): Boolean {
            // 로그 이름 길이가 유효하지 않을 경우 false 반환
            if (TextUtils.isEmpty(this) || this.length > MAX_EVENT_NAME_LENGTH) {
                GLog.e(TAG, "log name length is too long or empty. (0~$MAX_EVENT_NAME_LENGTH)")
                return false
            }
            // 1. 영분자
            // 2. - _ .
            val regex: Regex = Regex("^[a-zA-Z0-9_.-]*$")
            if (!regex.matches(this)) {
                GLog.e(TAG, "log name has invalid character. ($this)")
                return false
            }
            return true;
        }

        /**
         * Resets the session, then starts event delivery and the dispatcher before any session log
         * is offered. It then does build-specific work and starts the heartbeat last. Any
         * exception leads to stopSession, but the started message is still logged.
         */
        @Synchronized
        internal fun startSession(activityName: String = "") {
            GLog.i(TAG, "START NTracker : activity=$activityName")
            // NTracker가 비활성화된 경우 시작하지 않는다.
            if (!isInitialized()) {
                return
            }
            try {
                // 세션 ID 재생성
                val trackerContext: NTrackerContext = NTrackerContext.getInstance()
                trackerContext.resetSession()
                // 이벤트 전송 컴포넌트 시작
                sharedInstance?.eventDelivery?.start()
                sharedInstance?.eventDispatcher?.start()

                if (!trackerContext.isExternalBuild()) {
                    // IAB 정보 수집
                    trackerContext.startTrackIAB()
                    // 로그 샘플링 대상인 경우 세션 시작 로그 기록
                    if (trackerContext.isSamplingLog(NTrackerLogType.SESSION_START)) {
                        sharedInstance?.offer(NTrackerLogSessionStart(trackerContext))
                    }

                } else {
                    // Runs on a new thread so startSession returns without waiting.
                    // checkADIDCollect is synchronized on the same companion lock, so it waits
                    // until startSession has returned.
                    thread {
                        // 광고 ID 수집 상태 체크
                        checkADIDCollect()
                        // 세션 정보 갱신
                        trackerContext.startNewSession(false)
                        // 첫번째 실행인 경우 첫번재 실행 로그 기록
                        if (trackerContext.deviceInfo.isFirstOpen()) {
                            trackConversionEvent("app_first_open")
                        }
                        // 앱 실행 로그 기록
                        trackConversionEvent("app_open")
                    }
                }
                // 하트비트 컴포넌트 시작
                sharedInstance?.heartbeatDelivery?.start()
            } catch (ex: Exception) {
                GLog.e(TAG, "failed to start NTracker.", ex)
                stopSession();
            }
            GLog.i(TAG, "NTracker is started.")
        }

        /**
         * Does not check isInitialized: offers through sharedInstance do nothing when it is null,
         * but stopTrackIAB or checkADIDCollect still run. Only the heartbeat is stopped; event
         * delivery and the dispatcher keep running.
         */
        @Synchronized
        internal fun stopSession(activityName: String = "") {
            GLog.i(TAG, "STOP NTracker : activity=$activityName")
            try {
                val trackerContext: NTrackerContext = NTrackerContext.getInstance()

                if (!trackerContext.isExternalBuild()) {
                    // IAB 정보 수집 중지
                    trackerContext.stopTrackIAB()
                    // 로그 샘플링 대상인 경우 세션 중료 로그 기록
                    if (trackerContext.isSamplingLog(NTrackerLogType.SESSION_END)) {
                        sharedInstance?.offer(NTrackerLogSessionEnd(trackerContext))
                    }
                } else {
                    checkADIDCollect()
                }
                // 하트비트 컴포넌트 중지
                sharedInstance?.heartbeatDelivery?.stop()
            } catch (ex: Exception) {
                GLog.e(TAG, "failed to stop NTracker. ", ex)
            }
            GLog.i(TAG, "NTracker is stopped.")
        }

        /**
         * Forwards to the context's IAB check only once configure has succeeded.
         */
        @Synchronized
        internal fun checkInAppBilling() {
            // NTracker가 초기화된 경우에만 IAB 정보 체크
            if (isInitialized()) {
                NTrackerContext.getInstance().checkIAB()
            }
        }

        /**
         * Checks only sampling; if the tracker is not configured, sharedInstance is null and the
         * purchase log is not offered.
         */
        @Synchronized
        internal fun trackIABEvent(purchase: JSONObject, skuDetail: JSONObject) {
            // 로그 샘플링 대상인 경우 결제 로그 기록
            if (NTrackerContext.getInstance().isSamplingLog(NTrackerLogType.IN_APP_PURCHASE)) {
                sharedInstance?.offer(NTrackerLogIAB(NTrackerContext.getInstance(), purchase, skuDetail))
            }
        }
    }
}
