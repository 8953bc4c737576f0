package com.alnozo.placeengine.location;

/**
 * Holds the most recent scan upload task.
 */
public final class TaskManager {
    public static ScanUploadTask scanUploadTask;
}
