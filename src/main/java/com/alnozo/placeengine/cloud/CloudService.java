/*
 * Declares the six POST endpoints of the place server for Retrofit. Each method takes a request
 * body from RequestMessage and returns an unexecuted Call typed to its ResponseMessage reply, so
 * the caller decides whether to run it at once or queue it.
 */
package com.alnozo.placeengine.cloud;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Requests to the place server. Each body is sent as gzipped JSON (see CloudClient).
 */
public interface CloudService {
    @POST("searchplace")
    Call<ResponseMessage.SearchPlaceRes> searchPlace(@Body RequestMessage.SearchPlaceReq request);

    @POST("registeruser")
    Call<ResponseMessage.RegisterUserRes> registerUser(@Body RequestMessage.RegisterUserReq request);

    @POST("alive")
    Call<ResponseMessage.AliveRes> alive(@Body RequestMessage.AliveReq request);

    @POST("leaveplace")
    Call<ResponseMessage.LeavePlaceRes> leavePlace(@Body RequestMessage.LeavePlaceReq request);

    /**
     * The status report and SDK config replies are ConfigRes types, so either one may carry new
     * engine settings.
     */
    @POST("reportstatus")
    Call<ResponseMessage.ReportPlaceEngState> reportStatus(@Body RequestMessage.ReportPlaceEngineStatus request);

    @POST("sdkconfig")
    Call<ResponseMessage.ConfigSdkEventRes> updateSdkConfig(@Body RequestMessage.UpdateSdkConfigReq request);
}
