/*
 * Session-start log with the device fields; immediate is always true.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext

class NTrackerLogSessionStart(nTrackerContext: NTrackerContext) : NTrackerVerboseLogBase(NTrackerLogType.SESSION_START, nTrackerContext, true)
