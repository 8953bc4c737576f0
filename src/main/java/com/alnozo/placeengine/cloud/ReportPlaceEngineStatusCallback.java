/*
 * Handles the engine-status report reply. A 2xx reply with a body passes its config to
 * CloudClient.updateSdkConfig, and a 2xx reply without a body is dropped. Any other status goes to
 * handleSearchError with the request type and the error body text. A transport failure reaching
 * onFailure produces no report.
 */
package com.alnozo.placeengine.cloud;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ReportPlaceEngineStatusCallback implements Callback<ResponseMessage.ReportPlaceEngState> {
    public final CloudClient cloudClient;
    public final RequestMessage.ReportPlaceEngineStatus request;

    public ReportPlaceEngineStatusCallback(final CloudClient cloudClient, final RequestMessage.ReportPlaceEngineStatus request){
        this.cloudClient = cloudClient;
        this.request = request;
    }

    @Override
    public final void onFailure(final Call<ResponseMessage.ReportPlaceEngState> call, final Throwable t) {
        // 실패 정보 조회 (결과는 사용하지 않음)
        request.getType();
        t.getMessage();
        t.getStackTrace();
    }

    @Override
    public final void onResponse(final  Call<ResponseMessage.ReportPlaceEngState> call,
                                 final Response<ResponseMessage.ReportPlaceEngState> response) {
        if (response.isSuccessful()) {
            final ResponseMessage.ReportPlaceEngState body = response.body();
            if (body == null) return;
            body.getStatus();
            body.getType();
            // The config is applied whatever the body's status is, because the status string is
            // not checked here.
            CloudClient.updateSdkConfig(body.getConfig());
        }
        else {
            PlaceResultHandler.handleSearchError(
                    CloudClient.context,
                    request.getType(),
                    PlaceResultHandler.errorText(response));
        }
    }
}
