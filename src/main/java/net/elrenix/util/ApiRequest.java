/*
 * Sends one GET per execute call through the shared client from HttpClientProvider and hands the
 * outcome to the ResponseCallback on the main thread. Callers set the url and the callback first.
 * execute reads both fields at that moment, so each later call sends a new request with whatever
 * they hold then.
 */
package net.elrenix.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.io.IOException;

import net.elrenix.core.network.HttpClientProvider;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An asynchronous GET through the app's client. The callback runs on the main thread: onResponse
 * with the body of a successful answer, onError with the text of a failed request or HTTP status.
 */
public class ApiRequest {

    public enum RequestMode {
        NORMAL
    }

    public interface ResponseCallback {
        void onError(String errorMessage);

        void onResponse(Response response, String body);
    }

    /**
     * One handler bound to the main looper, through which both outcomes are posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String url;
    private ResponseCallback callback;

    public ApiRequest(RequestMode mode) {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    public void execute() {
        Request request = new Request.Builder().url(url).get().build();
        HttpClientProvider.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                mainHandler.post(() -> callback.onError(e.toString()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read here, on OkHttp's thread, because the response is closed before
                // the main-thread callback runs; onResponse therefore gets a closed Response whose
                // code and headers can still be used but whose body cannot.
                String body = response.body().string();
                response.close();
                if (response.isSuccessful()) {
                    mainHandler.post(() -> callback.onResponse(response, body));
                } else {
                    mainHandler.post(() -> callback.onError("HTTP " + response.code() + ": " + body));
                }
            }
        });
    }
}
