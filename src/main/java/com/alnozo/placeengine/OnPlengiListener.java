package com.alnozo.placeengine;

/**
 * Receives the answer of one place search; onFail gets the response with a negative result and its
 * errorReason.
 */
public interface OnPlengiListener {
    void onSuccess(PlengiResponse response);

    void onFail(PlengiResponse response);
}
