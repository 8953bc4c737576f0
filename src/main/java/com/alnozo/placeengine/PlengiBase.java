package com.alnozo.placeengine;

import android.os.SystemClock;

import com.alnozo.placeengine.cloud.PlaceResultHandler;
import com.alnozo.placeengine.database.PlaceDatabase;

/**
 * Joins the cloud's place-search answers for the engine's own searches to PlaceResultHandler.
 */
public class PlengiBase extends PlaceEngineBase {

    public static final OnPlengiListener onPlengiListener = new OnPlengiListener() {
        /**
         * An IP search (publicIp set) stamps "64", from which expireCachedPlace counts 30 minutes.
         */
        @Override
        public void onSuccess(PlengiResponse response) {
            if (response.publicIp != null) {
                PlaceDatabase.getInstance(appContext);
                PlaceDatabase.setLastRespondedTime(SystemClock.elapsedRealtime());
            }
            PlaceResultHandler.applyPlaceResult(appContext, response);
        }

        /**
         * A refusal (-1) is counted by handleRequestFailure, an HTTP error (-4) goes through
         * handleSearchError, and a network failure (-3) is forwarded as it is.
         */
        @Override
        public void onFail(PlengiResponse response) {
            if (response.result == -1) {
                PlaceResultHandler.handleRequestFailure(appContext, response, "searchplace", response.errorReason);
            } else if (response.result == -4) {
                PlaceResultHandler.handleSearchError(appContext, "searchplace", response.errorReason);
            } else {
                forwardMessageToClient(response);
            }
        }
    };

    public static OnPlengiListener getOnPlengiListener() {
        return onPlengiListener;
    }
}
