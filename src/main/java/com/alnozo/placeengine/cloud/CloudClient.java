package com.alnozo.placeengine.cloud;

import android.content.Context;

import com.alnozo.placeengine.OnPlengiListener;
import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.database.PlaceDatabase;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Sends the engine's requests to the place server and hands each reply to its callback. The
 * callbacks reach the engine through the static context.
 */
public final class CloudClient {
    public static Context context;

    public abstract static class BaseCallback<T> implements Callback<T> {
        /**
         * Sends its call when TaskScheduler runs it, so a newer request can still cancel it.
         */
        public static final class ScheduledTask<T> implements Runnable {
            public final Call<T> call;
            public final Callback<T> callback;

            public ScheduledTask(final Call<T> call, final Callback<T> callback) {
                this.call = call;
                this.callback = callback;
            }

            @Override
            public final void run() {
                call.enqueue(callback);
            }
        }
    }

    public CloudClient(final Context context) {
        CloudClient.context = context.getApplicationContext();
        CloudClient2.connect(CloudClient.context);
    }

    /**
     * An IP search's answer is type 6, a failed one too.
     */
    public final void requestSearchPlace(final RequestMessage.SearchPlaceReq request, final OnPlengiListener listener) {
        final PlengiResponse response = new PlengiResponse(context);
        if ("searchplace_ip".equals(request.getType())) response.type = 6;
        CloudClient2.primaryClient.searchPlace(request)
                .enqueue(new SearchPlaceCallback(listener, response, this, request));
    }

    public final void registerUser() {
        final RequestMessage.RegisterUserReq request = new RequestMessage.RegisterUserReq(context);
        CloudClient2.secondaryClient.registerUser(request).enqueue(new RegisterUserCallback(this, request));
    }

    public final void leavePlace(final PlengiResponse.Place place) {
        final RequestMessage.LeavePlaceReq request = new RequestMessage.LeavePlaceReq(context, place);
        CloudClient2.secondaryClient.leavePlace(request).enqueue(new LeavePlaceCallback(this, request));
    }

    public final void sendAlive() {
        final RequestMessage.AliveReq request = new RequestMessage.AliveReq(context);
        CloudClient2.secondaryClient.alive(request).enqueue(new AliveCallback(this, request));
    }

    public final void requestSdkConfig() {
        final RequestMessage.UpdateSdkConfigReq request = new RequestMessage.UpdateSdkConfigReq(context);
        CloudClient2.secondaryClient.updateSdkConfig(request).enqueue(new UpdateSdkConfigCallback(this, request));
    }

    /**
     * Keeps the anid the server gave at registration. Every later request carries it.
     */
    public static void updateAnid(final String anid) {
        PlaceDatabase.putString(context, "1", anid, true);
    }

    /**
     * Stores each value the server sent under the key the engine reads it from. Values the
     * server left out keep their current setting.
     */
    public static void updateSdkConfig(final ResponseMessage.Config config) {
        if (config == null) return;
        if (config.scanPeriod != null) PlaceDatabase.putInt(context, "40", config.scanPeriod, true);
        if (config.scanPeriodStay != null) PlaceDatabase.putInt(context, "41", config.scanPeriodStay, true);
        if (config.scanPeriodTracking != null) PlaceDatabase.putInt(context, "42", config.scanPeriodTracking, true);
        if (config.ipSearch != null) {
            PlaceDatabase.getInstance(context);
            PlaceDatabase.editor.putBoolean("62", config.ipSearch);
            PlaceDatabase.editor.commit();
        }
    }
}
