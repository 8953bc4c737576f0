package com.alnozo.placeengine.utils;

/**
 * Debug switch: when on, requests are also rendered as JSON.
 */
public final class AlnozoLogger {
    public static boolean DEBUG = false;
}
