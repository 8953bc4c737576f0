/*
 * App-open log with the device fields; immediate is always true.
 */
package com.navercorp.ntracker.ntrackersdk.Log

import com.navercorp.ntracker.ntrackersdk.NTrackerContext

class NTrackerLogAppOpen(nTrackerContext: NTrackerContext) : NTrackerVerboseLogBase(NTrackerLogType.APP_OPEN, nTrackerContext, true)
