/*
 * Callback for body-less calls built on CloudClient.BaseCallback; it overrides both outcomes, so
 * neither a reply nor a transport failure changes any state here.
 */
package com.alnozo.placeengine.cloud;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Response;

public final class ErrorLoggingCallback extends CloudClient.BaseCallback<Void> {
    @Override
    public final void onResponse(final Call<Void> call, final Response<Void> response) {
        // 성공 응답에 대한 처리는 별도로 없음
    }

    @Override
    public final void onFailure(final Call<Void> call, final Throwable t) {
        t.getMessage();
        Objects.toString(call.request().url());
    }
}
