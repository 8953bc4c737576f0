package com.alnozo.placeengine.cloud;

import android.content.Context;

import com.alnozo.placeengine.OnPlengiListener;
import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.database.PlaceDatabase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback for a place search. It fills the shared PlengiResponse in place and reports it
 * to the listener when one is set.
 */
public final class SearchPlaceCallback implements Callback<ResponseMessage.SearchPlaceRes> {
    public final  OnPlengiListener listener;
    public final  PlengiResponse   response;
    public final  RequestMessage.SearchPlaceReq request;
    public final  CloudClient cloudClient;

    public SearchPlaceCallback(
            final OnPlengiListener listener,
            final PlengiResponse response,
            final CloudClient cloudClient,
            final RequestMessage.SearchPlaceReq request
    ) {
        this.cloudClient = cloudClient;
        this.listener = listener;
        this.response = response;
        this.request = request;
    }

    @Override
    public final void onResponse(final Call<ResponseMessage.SearchPlaceRes> call, final Response<ResponseMessage.SearchPlaceRes> response) {
        final Context context = CloudClient.context;
        final String requestType = request.getType();
        // Only 2xx replies with a body reach here. The body's status string decides success or
        // failure, and the config from the body is applied in both cases.
        if(response.isSuccessful() && response.body() != null) { // 통신에 성공한 경우 (Response 정상)
            final ResponseMessage.SearchPlaceRes resBody = response.body();
            if("success".equals(resBody.getStatus())) {
                // 위치측위 성공
                this.response.result = 0;
                // Every location field is overwritten from the body, so nothing from an earlier
                // result survives in the shared response.
                this.response.place = resBody.getPlace();
                this.response.area = resBody.getArea();
                this.response.district = resBody.getDistrict();
                this.response.complex = resBody.getComplex();
                this.response.nearbys = resBody.getNearbys();
                this.response.geoFence = resBody.getGeoFence();
                this.response.publicIp = resBody.getPublicIp();
                // The listener receives the filled response before the stored counter is reset.
                if (this.listener!= null) {
                    // callback 통한 결과 전달
                    this.listener.onSuccess(this.response);
                }
                // 저장된 카운트 초기화
                PlaceDatabase.getInstance(CloudClient.context);
                // A successful search resets counter "65" to 0. It is written only when the count
                // is positive. Preferences errors are swallowed so they never break the callback.
                int count = 0;
                try {
                    count = PlaceDatabase.preferences.getInt("65", 0);
                } catch (Exception | Error e) {
                }
                if (count > 0) {
                    try {
                        PlaceDatabase.editor.putInt("65", 0);
                        PlaceDatabase.editor.commit();
                    } catch (Exception | Error e) {
                    }
                }
            } else{
                // 위치측위 실패
                if(this.listener!= null){
                    // callback 통한 결과 전달
                    this.response.result = -1;
                    this.response.errorReason = resBody.getReason();
                    this.listener.onFail(this.response);
                }
                else{
                    // With no listener, failures go to PlaceResultHandler. With a listener, the
                    // handler is never called.
                    PlaceResultHandler.handleRequestFailure(context, this.response, requestType, "Location Acquisition Fail");
                }
            }
            // sdk config 정보 갱신
            CloudClient.updateSdkConfig(resBody.getConfig());
        }
        else{
            // HTTP error or empty reply: result -4 with "code:message", e.g. "500:Internal Server
            // Error". It is reported only to a listener, and the config is not updated.
            if(this.listener!= null){
                // callback 통한 결과 전달
                this.response.result = -4;
                this.response.errorReason = response.code() + ":" + response.message();
                this.listener.onFail(this.response);
            }
        }
    }

    @Override
    public final void onFailure(final Call<ResponseMessage.SearchPlaceRes> call, final Throwable t) {
        // A transport failure with no HTTP reply maps to -3 "Network Fail". Without a listener it
        // has no effect.
        if(listener!= null){
            // callback 통한 결과 전달
            this.response.result = -3;
            this.response.errorReason = "Network Fail";
            this.listener.onFail(this.response);
        }
    }
}
