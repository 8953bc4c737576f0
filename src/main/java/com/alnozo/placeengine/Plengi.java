package com.alnozo.placeengine;

import android.content.Context;

import com.alnozo.placeengine.cloud.CloudClient;
import com.alnozo.placeengine.database.PlaceDatabase;
import com.alnozo.placeengine.sensors.ActivityTracker;
import com.alnozo.placeengine.sensors.ProviderStateTracker;
import com.alnozo.placeengine.status.NetworkStatus;
import com.alnozo.placeengine.utils.AlarmScheduler;

/**
 * The engine's entry point for the host app: PlengiInitProvider starts it, and the app sets its
 * listener.
 */
public final class Plengi extends PlengiBase {
    public static Plengi instance;
    public int backgroundLocationAccessDialogLayout;

    public Plengi(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    public static synchronized Plengi getInstance(Context context) {
        if (instance == null) {
            instance = new Plengi(context);
        }
        return instance;
    }

    public void setListener(PlengiListener listener) {
        PlaceEngineBase.listener = listener;
    }

    /**
     * Layout the app gives for explaining the background location request.
     */
    public void setBackgroundLocationAccessDialogLayout(int layout) {
        backgroundLocationAccessDialogLayout = layout;
    }

    /**
     * Marks the engine running, registers the user with the cloud, starts activity transition
     * updates, schedules the first scan and reports the start.
     */
    public void init() {
        PlaceDatabase.getInstance(appContext);
        PlaceDatabase.putInt(appContext, "engine_status", 1, true);
        NetworkStatus.registerNetworkCallback(appContext);
        registerScanReceiver(appContext);
        new CloudClient(appContext).registerUser();
        ActivityTracker.getInstance(appContext).registerActivityUpdates();
        AlarmScheduler.scheduleScan(appContext, PlaceDatabase.getInt(appContext, "40", 120000));
        ProviderStateTracker.getInstance(appContext).setGpsState(0);
    }
}
