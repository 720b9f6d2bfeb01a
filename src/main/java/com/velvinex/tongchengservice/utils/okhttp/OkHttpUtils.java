/*
 * Runs GET requests on one shared OkHttpClient with 10-second connect, read and write timeouts. A
 * caller chains get(), url(..), build() and execute(callback): build turns the URL into an OkHttp
 * Request, and execute enqueues it, so OkHttp's background thread does both the network work and
 * the body parsing. The result is then posted to the main looper as onResponse or onError, always
 * with id 0.
 */
package com.velvinex.tongchengservice.utils.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.velvinex.tongchengservice.utils.okhttp.callback.GenericsCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Holds the app's one OkHttpClient and runs GET requests: OkHttpUtils.get().url(..).build().execute(cb). */
public class OkHttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    public static OkHttpClient getClient() {
        return CLIENT;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    /** Collects the URL of a GET request. */
    public static class GetBuilder {
        private String url;

        public GetBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestCall build() {
            // A URL that OkHttp can't parse fails here, in build, before any callback exists.
            return new RequestCall(new Request.Builder().url(url).get().build());
        }
    }

    /** A built request: sent on OkHttp's background thread, answered on the main thread. */
    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        public <T> void execute(final GenericsCallback<T> callback) {
            // Results reach the main thread only through this Handler, so a caller sees them only
            // once the main looper runs; AppTestBase.await idles that looper for this reason.
            final Handler main = new Handler(Looper.getMainLooper());
            CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    main.post(() -> callback.onError(call, e, 0));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // try-with-resources closes the response on every path, whether the body was
                    // read, the status was refused or parsing threw.
                    try (Response r = response) {
                        // A non-2xx reply becomes an IOException so it reaches onError through the
                        // same catch as a parse failure; a 500 reply, for example, gives the
                        // message "HTTP 500".
                        if (!r.isSuccessful()) {
                            throw new IOException("HTTP " + r.code());
                        }
                        // Parsing runs here, off the main thread; only the finished object crosses
                        // to the main thread.
                        T data = callback.parseNetworkResponse(r.body().string());
                        main.post(() -> callback.onResponse(data, 0));
                    } catch (Exception e) {
                        main.post(() -> callback.onError(call, e, 0));
                    }
                }
            });
        }
    }
}
