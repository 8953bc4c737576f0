/*
 * Declares the set-user-ID log: it passes SET_USER_ID, the context and true to
 * NTrackerVerboseLogBase, and getLogType gives that type without an instance.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext

class NTrackerLogSetUserID(nTrackerContext:NTrackerContext) : NTrackerVerboseLogBase(logType, nTrackerContext,true) {

    companion object {
        fun getLogType(): NTrackerLogType {
            return logType
        }

        private val logType: NTrackerLogType = NTrackerLogType.SET_USER_ID
    }
}
