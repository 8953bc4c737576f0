/*
 * Session-end log with the device fields; immediate is always true.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext

class NTrackerLogSessionEnd(nTrackerContext: NTrackerContext) : NTrackerVerboseLogBase(NTrackerLogType.SESSION_END, nTrackerContext, true)
