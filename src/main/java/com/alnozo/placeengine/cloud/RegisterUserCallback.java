/*
 * Handles the registration reply. For a 2xx reply with a body, a "fail" status is reported as a
 * request failure with the body's reason; any other status resets the stored count under
 * preference key "65". In both cases the returned anid is passed to CloudClient.updateAnid. A
 * non-2xx or body-less reply goes to handleSearchError with the error text, and onFailure reports
 * nothing.
 */
package com.alnozo.placeengine.cloud;

import com.alnozo.placeengine.database.PlaceDatabase;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class RegisterUserCallback implements Callback<ResponseMessage.RegisterUserRes> {
    public final CloudClient cloudClient;
    public final RequestMessage.RegisterUserReq request;

    public RegisterUserCallback(
            final CloudClient cloudClient, final RequestMessage.RegisterUserReq request){
        this.cloudClient = cloudClient;
        this.request = request;
    }

    @Override
    public final void onFailure(final Call<ResponseMessage.RegisterUserRes> call, final Throwable t) {
        // 실패 정보 조회 (결과는 사용하지 않음)
        request.getType();
        t.getMessage();
        t.getStackTrace();
    }

    @Override
    public final void onResponse(final  Call<ResponseMessage.RegisterUserRes> call,
                                 final Response<ResponseMessage.RegisterUserRes> response) {
        final ResponseMessage.RegisterUserRes resp = response.body();
        if (resp != null && response.isSuccessful()) {
            resp.getAnid();
            // Only the exact string "fail" counts as failure; a null status or any other value,
            // such as "success", takes the reset branch.
            if ("fail".equals(resp.getStatus())) {
                PlaceResultHandler.handleRequestFailure(
                        CloudClient.context,
                        null,
                        request.getType(),
                        resp.getReason());
            } else {
                // 저장된 카운트 초기화
                PlaceDatabase.getInstance(CloudClient.context);
                int count = 0;
                try {
                    count = PlaceDatabase.preferences.getInt("65", 0);
                } catch (Exception | Error e) {
                }
                // The write happens only when the stored count is above zero. A failed read leaves
                // count at 0 and skips the write, and a failed write or commit is ignored.
                if (count > 0) {
                    try {
                        PlaceDatabase.editor.putInt("65", 0);
                        PlaceDatabase.editor.commit();
                    } catch (Exception | Error e) {
                    }
                }
            }
            // This runs after both branches, so a "fail" reply also updates the anid.
            CloudClient.updateAnid(resp.getAnid());
        } else {
            PlaceResultHandler.handleSearchError(
                    CloudClient.context,
                    request.getType(),
                    PlaceResultHandler.errorText(response));
        }
    }
}
