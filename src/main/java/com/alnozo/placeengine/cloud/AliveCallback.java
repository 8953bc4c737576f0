/*
 * Retrofit callback for the alive request. It acts only on a reply that is unsuccessful or has no
 * body, and reports that reply as a "Network Fail" request failure through PlaceResultHandler,
 * with the shared CloudClient context and the request's type.
 */
package com.alnozo.placeengine.cloud;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class AliveCallback implements Callback<ResponseMessage.AliveRes> {
    public final CloudClient cloudClient;
    public final RequestMessage.AliveReq request;

    public AliveCallback(final CloudClient cloudClient, final RequestMessage.AliveReq request){
        this.cloudClient = cloudClient;
        this.request = request;
    }

    @Override
    public final void onFailure(final Call<ResponseMessage.AliveRes> call, final Throwable t) {
        // 실패 정보 조회 (결과는 사용하지 않음)
        request.getType();
        t.getMessage();
        t.getStackTrace();
    }

    @Override
    public final void onResponse(final  Call<ResponseMessage.AliveRes> call, final Response<ResponseMessage.AliveRes> response) {
        final ResponseMessage.AliveRes body = response.body();
        // Both checks are needed because a 2xx reply can still carry a null body, and that case
        // also goes to the failure branch.
        if (body != null && response.isSuccessful()) {
            body.getType();
        } else {
            PlaceResultHandler.handleRequestFailure(
                    CloudClient.context,
                    null,
                    request.getType(),
                    "Network Fail");
        }
    }
}
