package com.alnozo.placeengine;

/**
 * The host app's listener, set with Plengi.setListener. Every response the engine forwards reaches it.
 */
public interface PlengiListener {
    void listen(PlengiResponse response);
}
