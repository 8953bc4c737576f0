/*
 * Wraps another OkHttp request body so its bytes are gzip-compressed as they are written, while
 * keeping the wrapped body's media type.
 */
package com.alnozo.placeengine.cloud;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

public final class GzipRequestBody extends RequestBody {
    public final RequestBody body;

    public GzipRequestBody(final RequestBody body) {
        this.body = body;
    }

    @Override
    public final MediaType contentType() {
        return this.body.contentType();
    }

    @Override
    public final long contentLength() {
        // OkHttp treats -1 as an unknown length, so the request is sent without a fixed
        // Content-Length.
        return -1; // We don't know the compressed length in advance.
    }

    @Override
    public final void writeTo(final BufferedSink sink) throws IOException {
        final BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
        this.body.writeTo(gzipSink);
        // Closing the gzip sink flushes the remaining compressed data and writes the gzip trailer;
        // without it the sent stream would be cut short.
        gzipSink.close();
    }
}
