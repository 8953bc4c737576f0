package com.navercorp.ntracker.ntrackersdk

import android.content.Context
import android.net.Uri
import com.navercorp.ntracker.ntrackersdk.util.GLog
import com.navercorp.ntracker.ntrackersdk.util.SharedPreferenceManager
import kotlin.jvm.JvmStatic

@Suppress("unused")
class NTrackerExt {

    companion object {

        private val TAG = "NTrackerExt"

        /**
         * Initialize the NTracker SDK.
         *
         * @param context context of the application
         * @param serviceID service ID passed to the tracker core
         * @param phase tracking data collection [NTrackerPhase] target
         */
        @Synchronized
        @JvmStatic
        @JvmOverloads
        @Throws(Throwable::class)
        fun configure(
            context: Context?,
            serviceID: String?,
            phase: NTrackerPhase = NTrackerPhase.RELEASE
        ) {

            // 로깅 선택 옵션
            val loggingOptions = setOf(NTrackerLoggingOption.COLLECT_ADID, NTrackerLoggingOption.COLLECT_ANDROIDID)

            NTrackerCore.configure(context, serviceID, phase, loggingOptions, networkClient = null)
        }

        /**
         * Enable debug log
         *
         * @param enable true: enable debug log, false: disable debug log
         */
        @Synchronized
        @JvmStatic
        fun enableDebugLog(enable: Boolean) {
            NTrackerCore.enableDebugLog(enable)
        }

        /**
         * Send conversion result data.
         *
         * @param name [NTrackerConversionEvent] event to be sent
         * @param items [NTrackerConversionItem] Information about the item that caused the event to occur
         */
        @JvmStatic
        fun trackConversionEvent(name: NTrackerConversionEvent, items: Array<NTrackerConversionItem>?) {
            // Passing null for value means no conv_value key is sent, only the items and their
            // totals.
            trackConversionEvent(name, null, items)
        }

        /**
         * Send conversion result data.
         *
         * @param name [NTrackerConversionEvent] event to be sent
         * @param value conversion value for the event
         * @param items [NTrackerConversionItem] Information about the item that caused the event to occur
         */
        @JvmStatic
        @JvmOverloads
        fun trackConversionEvent(
            name: NTrackerConversionEvent,
            value: Number? = null,
            items: Array<NTrackerConversionItem>? = null
        ) {

            var conversionInfo: Map<String, Any>? = null
            items?.let { arr ->
                val totalQuantity = arr.map { it.quantity }.sum()
                // Pay amounts are summed as Double whatever their Number type. For example, items
                // paying 1000 and 2500 give 3500.0. An empty array still produces conversion_info,
                // with totals 0 and 0.0.
                val totalPayAmount = arr.map { it.payAmount.toDouble() }.sum()

                conversionInfo = mapOf(
                    "total_quantity" to totalQuantity,
                    "total_pay_amount" to totalPayAmount
                )
            }

            // A null value stays null, so conv_value is omitted. NaN or infinite values are sent
            // as 0 instead.
            val convValue = if (value == null) null else if (value.toDouble().isNaN() || value.toDouble().isInfinite()) 0 else value
            val itemList = items?.map { it.toMap() }

            // Only non-null parts become keys. With no value and no items, the core receives an
            // empty map.
            val map =
                listOfNotNull(
                    convValue?.let { "conv_value" to it },
                    itemList?.let { "items" to it },
                    conversionInfo?.let { "conversion_info" to it }
                ).toMap()

            NTrackerCore.trackConversionEvent(name.eventName, map)
        }

        /**
         * This is a convenience method for sending NTrackerConversionEvent.PURCHASE
         *
         * @param items [NTrackerConversionItem] Information about the item that caused the event to occur
         */
        @JvmStatic
        fun trackPurchaseEvent(items: Array<NTrackerConversionItem>) {
            // Sends only the items, so conv_value is absent and the totals come from the items.
            trackConversionEvent(NTrackerConversionEvent.PURCHASE, null, items)
        }

        /**
         * This is a convenience method for sending NTrackerConversionEvent.PURCHASE
         *
         * @param value conversion value for the event
         * @param items [NTrackerConversionItem] Information about the item that caused the event to occur
         */
        @JvmStatic
        @JvmOverloads
        fun trackPurchaseEvent(value: Number, items: Array<NTrackerConversionItem>? = null) {
            trackConversionEvent(NTrackerConversionEvent.PURCHASE, value, items)
        }

        /**
         * This is a convenience method for sending NTrackerConversionEvent.IN_APP_PURCHASE
         *
         * @param items [NTrackerConversionItem] Information about the item that caused the event to occur
         */
        @JvmStatic
        fun trackInAppPurchaseEvent(items: Array<NTrackerConversionItem>) {
            trackConversionEvent(NTrackerConversionEvent.IN_APP_PURCHASE, null, items)
        }

        /**
         * This is a convenience method for sending NTrackerConversionEvent.IN_APP_PURCHASE
         *
         * @param value conversion value for the event
         * @param items [NTrackerConversionItem] Information about the item that caused the event to occur
         */
        @JvmStatic
        @JvmOverloads
        fun trackInAppPurchaseEvent(value: Number, items: Array<NTrackerConversionItem>? = null) {
            trackConversionEvent(NTrackerConversionEvent.IN_APP_PURCHASE, value, items)
        }

        /**
         * Stores the deeplink uri the app was opened with as click link info
         * and sends an "app_open" event with it.
         *
         * @param uri Deeplink's intent uri
         */
        @JvmStatic
        fun setInflow(uri: Uri?) {
            // A null uri is ignored silently, with no log and no event.
            uri?.let {
                // The uri is stored and app_open is sent only after the core is initialized.
                // Otherwise the uri is dropped after logging an error.
                if (NTrackerCore.isInitialized()) {
                    GLog.d(TAG, "setInflow API called successfully. (inflow uri - [${uri}])")
                    SharedPreferenceManager.updateClickLinkInfo(uri)
                    // No data map is sent here. The uri string goes as a separate argument.
                    NTrackerCore.trackConversionEvent("app_open", null, uri.toString())
                } else {
                    GLog.e(TAG, "NTracker SDK is not initialized.")
                }
            }
        }
    }
}
