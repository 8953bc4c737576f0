/*
 * Retrofit callback for calls whose reply has no body; it stores nothing and changes no state on
 * success or failure.
 */
package com.alnozo.placeengine.cloud;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class EmptyCallback implements Callback<Void> {
    public EmptyCallback(String type) {}

    @Override
    public final void onResponse(final Call<Void> call, final Response<Void> response) {
        response.isSuccessful();
    }

    @Override
    public final void onFailure(final Call<Void> call, final Throwable t) {
    }
}
