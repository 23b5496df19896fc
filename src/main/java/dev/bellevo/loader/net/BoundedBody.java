/*
 * Size-capped HTTP response body: the bytes are collected into one array, and a body that grows
 * past maxBytes cancels the exchange and fails with an IOException instead of being kept.
 */
package dev.bellevo.loader.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;

public final class BoundedBody implements HttpResponse.BodySubscriber<byte[]> {
    private final int maxBytes;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final CompletableFuture<byte[]> body = new CompletableFuture<>();
    private Flow.Subscription subscription;

    private BoundedBody(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    /**
     * The response info is ignored, so every response gets a new subscriber with the same cap
     * whatever its status. Each subscriber keeps its own buffer for one body.
     */
    public static HttpResponse.BodyHandler<byte[]> handler(int maxBytes) {
        return info -> new BoundedBody(maxBytes);
    }

    @Override
    public CompletionStage<byte[]> getBody() {
        return body;
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        this.subscription = subscription;
        // Everything is requested up front, so memory is bounded by the cap check in onNext rather
        // than by back-pressure.
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(List<ByteBuffer> items) {
        for (ByteBuffer item : items) {
            // Once the body has failed, buffers that are still delivered are skipped instead of
            // being stored.
            if (body.isDone()) return;
            // The long sum cannot overflow int. With maxBytes 10 and 8 bytes held, a 3-byte buffer
            // makes 11 and fails, while a body of exactly 10 bytes is kept.
            if (bytes.size() + (long) item.remaining() > maxBytes) {
                subscription.cancel();
                body.completeExceptionally(new IOException("Response body over " + maxBytes + " bytes"));
                return;
            }
            byte[] chunk = new byte[item.remaining()];
            item.get(chunk);
            bytes.writeBytes(chunk);
        }
    }

    @Override
    public void onError(Throwable failure) {
        body.completeExceptionally(failure);
    }

    @Override
    public void onComplete() {
        // If the body already failed, complete does nothing, so an oversized body never yields
        // bytes.
        body.complete(bytes.toByteArray());
    }
}
