package com.alnozo.placeengine.cloud;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alnozo.placeengine.PlengiBase;
import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.cellinfo.CellInfoCollector;
import com.alnozo.placeengine.status.NetworkStatus;
import com.alnozo.placeengine.wifi.WifiType;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The engine's entry to the place server. Place searches go through primaryClient on httpClient,
 * whose calls TaskScheduler cancels when a newer search replaces them. Reports go through
 * secondaryClient on a client of their own, so a new search never cancels them.
 */
public final class CloudClient2 {
    public static CloudService primaryClient;
    public static CloudService secondaryClient;
    public static OkHttpClient httpClient;
    public static String baseUrl;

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
        TaskScheduler.instance.schedule(new CloudClient.BaseCallback.ScheduledTask<>(primaryClient.searchPlace(request),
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
