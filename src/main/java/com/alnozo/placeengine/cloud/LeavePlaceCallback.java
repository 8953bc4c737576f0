/*
 * Handles the reply to a leave-place request. A 2xx reply ends quietly whether or not it has a
 * body. Any other status goes to PlaceResultHandler.handleSearchError with the shared CloudClient
 * context, the request's type and the error body text. A transport failure reaching onFailure
 * produces no report.
 */
package com.alnozo.placeengine.cloud;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class LeavePlaceCallback implements Callback<ResponseMessage.LeavePlaceRes> {
    public final CloudClient cloudClient;
    public final RequestMessage.LeavePlaceReq request;

    public LeavePlaceCallback(final CloudClient cloudClient, final RequestMessage.LeavePlaceReq request){
        this.cloudClient = cloudClient;
        this.request = request;
    }

    @Override
    public final void onFailure(final Call<ResponseMessage.LeavePlaceRes> call, final Throwable t) {
        // 실패 정보 조회 (결과는 사용하지 않음)
        request.getType();
        t.getMessage();
        t.getStackTrace();
    }

    @Override
    public final void onResponse(final  Call<ResponseMessage.LeavePlaceRes> call,
                                 final Response<ResponseMessage.LeavePlaceRes> response) {
        if (response.isSuccessful()) {
            final ResponseMessage.LeavePlaceRes body = response.body();
            // A 2xx reply with no body returns here, so unlike a non-2xx reply it produces no
            // error report.
            if (body == null) return;
            body.getStatus();
            body.getType();
            body.getReason();
        }
        else {
            // Non-2xx replies go to handleSearchError with the request type and the error body's
            // text.
            PlaceResultHandler.handleSearchError(
                    CloudClient.context,
                    request.getType(),
                    PlaceResultHandler.errorText(response));
        }
    }
}
