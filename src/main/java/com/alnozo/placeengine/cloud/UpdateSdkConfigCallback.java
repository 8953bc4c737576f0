/*
 * Handles the SDK config reply, acting only on a 2xx reply with a body. Unless the body's status
 * is "fail", the stored count under key "65" is reset and the body's config is applied through
 * CloudClient.updateSdkConfig. A "fail" status is reported through handleRequestFailure with the
 * request type and the body's reason. Non-2xx replies, body-less replies and transport failures
 * are all ignored.
 */
package com.alnozo.placeengine.cloud;

import com.alnozo.placeengine.database.PlaceDatabase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class UpdateSdkConfigCallback implements Callback<ResponseMessage.ConfigSdkEventRes> {
    public final CloudClient cloudClient;
    public final RequestMessage.UpdateSdkConfigReq request;

    public UpdateSdkConfigCallback(final CloudClient cloudClient, final RequestMessage.UpdateSdkConfigReq request){
        this.cloudClient = cloudClient;
        this.request = request;
    }

    @Override
    public final void onFailure(final Call<ResponseMessage.ConfigSdkEventRes> call, final Throwable t) {
    }


    @Override
    public final void onResponse(final  Call<ResponseMessage.ConfigSdkEventRes> call, final Response<ResponseMessage.ConfigSdkEventRes> response) {
        final ResponseMessage.ConfigSdkEventRes body = response.body();
        // Retrofit gives a null body for non-2xx replies, so such replies end here with no report,
        // the same as an empty 2xx reply.
        if(body != null) {
            if (response.isSuccessful()) {
                if(!"fail".equals(body.getStatus())) {
                    // 저장된 카운트 초기화
                    PlaceDatabase.getInstance(CloudClient.context);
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
                    // This runs after the count reset, so the reset is committed before the new
                    // config is applied. A null status also reaches here, since only "fail" is
                    // excluded.
                    CloudClient.updateSdkConfig(body.getConfig());
                } else {
                    PlaceResultHandler.handleRequestFailure(
                            CloudClient.context,
                            null,
                            request.getType(),
                            body.getReason());
                }
            }

        }
    }
}
