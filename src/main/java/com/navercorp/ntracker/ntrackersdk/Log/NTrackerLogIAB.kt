package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext
import org.json.JSONObject

/**
 * An in-app purchase with the store's purchase and product details.
 */
class NTrackerLogIAB(nTrackerContext: NTrackerContext, private val purchase: JSONObject, private val skuDetail: JSONObject) :
    LogBase(NTrackerLogType.IN_APP_PURCHASE, nTrackerContext, true) {

    override fun fill(json: JSONObject) {
        json.put("purchase", purchase).put("sku_detail", skuDetail)
    }
}
