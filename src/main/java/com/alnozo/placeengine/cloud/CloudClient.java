package com.alnozo.placeengine.cloud;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alnozo.placeengine.OnPlengiListener;
import com.alnozo.placeengine.PlengiBase;
import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.cellinfo.CellInfoCollector;
import com.alnozo.placeengine.database.PlaceDatabase;
import com.alnozo.placeengine.status.NetworkStatus;
import com.alnozo.placeengine.wifi.WifiType;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Sends the engine's requests to the place server and hands each reply to its callback. The
 * callbacks reach the engine through the static context.
 */
public final class CloudClient {
    public static Context context;
    /**
     * Place searches go through primaryClient on httpClient, whose calls TaskScheduler cancels when
     * a newer search replaces them. Reports go through secondaryClient on a client of their own, so
     * a new search never cancels them.
     */
    public static CloudService primaryClient;
    public static CloudService secondaryClient;
    public static OkHttpClient httpClient;
    public static String baseUrl;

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
        connect(CloudClient.context);
    }

    /**
     * An IP search's answer is type 6, a failed one too.
     */
    public final void requestSearchPlace(final RequestMessage.SearchPlaceReq request, final OnPlengiListener listener) {
        final PlengiResponse response = new PlengiResponse(context);
        if ("searchplace_ip".equals(request.getType())) response.type = 6;
        primaryClient.searchPlace(request)
                .enqueue(new SearchPlaceCallback(listener, response, this, request));
    }

    public final void registerUser() {
        final RequestMessage.RegisterUserReq request = new RequestMessage.RegisterUserReq(context);
        secondaryClient.registerUser(request).enqueue(new RegisterUserCallback(this, request));
    }

    public final void leavePlace(final PlengiResponse.Place place) {
        final RequestMessage.LeavePlaceReq request = new RequestMessage.LeavePlaceReq(context, place);
        secondaryClient.leavePlace(request).enqueue(new LeavePlaceCallback(this, request));
    }

    public final void sendAlive() {
        final RequestMessage.AliveReq request = new RequestMessage.AliveReq(context);
        secondaryClient.alive(request).enqueue(new AliveCallback(this, request));
    }

    public final void requestSdkConfig() {
        final RequestMessage.UpdateSdkConfigReq request = new RequestMessage.UpdateSdkConfigReq(context);
        secondaryClient.updateSdkConfig(request).enqueue(new UpdateSdkConfigCallback(this, request));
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

    /**
     * The server address: system property "placeengine.server", else the manifest meta-data
     * "com.alnozo.placeengine.server", else the local default.
     */
    public static synchronized void connect(final Context context) {
        String url = System.getProperty("placeengine.server", getMetaData(context, "com.alnozo.placeengine.server"));
        if (url == null) url = "http://127.0.0.1:8080/";
        if (url.equals(baseUrl)) return;
        baseUrl = url;
        httpClient = gzipClient();
        primaryClient = create(url, httpClient);
        secondaryClient = create(url, gzipClient());
    }

    public static OkHttpClient gzipClient() {
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            final Request request = chain.request();
            return chain.proceed(request.newBuilder()
                    .header("Content-Encoding", "gzip")
                    .method(request.method(), new GzipRequestBody(request.body()))
                    .build());
        }).build();
    }

    public static CloudService create(final String url, final OkHttpClient client) {
        return new Retrofit.Builder().baseUrl(url).client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(CloudService.class);
    }

    /**
     * Searches the place for a changed Wi-Fi scene. With withCellInfo the serving cell's log goes
     * along. The request waits in TaskScheduler, which keeps only the latest one.
     */
    public static void requestPlace(final Context context, final List<WifiType> scan, final boolean withCellInfo, final int logAction) {
        final CloudClient client = new CloudClient(context);
        final RequestMessage.SearchPlaceReq request = new RequestMessage.SearchPlaceReq(context, "searchplace");
        request.scan = scan;
        request.logAction = logAction;
        if (withCellInfo) new CellInfoCollector(context, cellInfoLog -> request.cellInfo = cellInfoLog);
        // A failed search keeps the type that PlaceResultHandler gives a found place.
        final PlengiResponse response = new PlengiResponse(CloudClient.context);
        final int monitoringType = NetworkStatus.getMonitoringType(context);
        response.type = monitoringType == 0 ? 2 : monitoringType == 1 ? 3 : 1;
        if (TaskScheduler.instance == null) TaskScheduler.instance = new TaskScheduler(context);
        TaskScheduler.instance.schedule(new BaseCallback.ScheduledTask<>(primaryClient.searchPlace(request),
                new SearchPlaceCallback(PlengiBase.getOnPlengiListener(), response, client, request)), 0);
    }

    /**
     * Reports an engine status ("start", "gps_on", "gps_off", "stop"). The reply's config is applied.
     */
    public static void sendStatusEvent(final Context context, final String status) {
        final CloudClient client = new CloudClient(context);
        final RequestMessage.ReportPlaceEngineStatus request = new RequestMessage.ReportPlaceEngineStatus(context, status);
        secondaryClient.reportStatus(request).enqueue(new ReportPlaceEngineStatusCallback(client, request));
    }

    public static String getCompanyName(final Context context) {
        return getMetaData(context, "com.alnozo.placeengine.company");
    }

    public static String getMetaData(final Context context, final String name) {
        try {
            final Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
