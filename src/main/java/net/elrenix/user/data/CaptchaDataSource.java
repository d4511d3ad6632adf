/*
 * Fetches a captcha in two chained HTTP GETs: a token request, then an image request that carries
 * that token in a "token" header and decodes the body into a Bitmap. Both calls go through
 * OkHttp's enqueue, so their callbacks run on OkHttp worker threads. Each outcome is then posted
 * through a Handler on the main looper, so the CaptchaCallback's onError and onCaptchaLoaded run
 * on the main thread. The token field is shared state: tokenCallback writes it, and requestImage
 * and imageCallback read it. setCallback has to come before requestToken, which returns without a
 * request while no callback is set.
 */
package net.elrenix.user.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import androidx.core.os.HandlerCompat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

import net.elrenix.core.network.HttpClientProvider;
import net.elrenix.data.DataUtil;
import net.elrenix.util.BitmapUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求登录验证码
 */
public class CaptchaDataSource {
    /**
     * Built on the context's main looper, so every post below moves a result from the network
     * thread to the main thread; createAsync makes its messages asynchronous, so sync barriers
     * don't hold them back.
     */
    private final Handler handler;
    /**
     * Token from the last token answer with status 0, or null before one arrives. It is written on
     * an OkHttp thread and read by requestImage and imageCallback.
     */
    private String token;
    /**
     * The single receiver of results; a later setCallback replaces it.
     */
    private CaptchaCallback callback;



    public CaptchaDataSource(Context context) {
        handler = HandlerCompat.createAsync(context.getMainLooper());
    }

    private void notifyError(String errorMessage) {
        callback.onError(errorMessage);
    }

    private void notifyCaptcha(String token, Bitmap image) {
        callback.onCaptchaLoaded(token, image);
    }

    /**
     * Network callbacks call this instead of notifyError, so the callback never runs on OkHttp's
     * worker thread.
     */
    private void postError(String errorMsg) {
        handler.post(() -> notifyError(errorMsg));
    }

    private void postCaptcha(String token, Bitmap image) {
        handler.post(() -> notifyCaptcha(token, image));
    }

    public static CaptchaDataSource create(Context context) {
        return new CaptchaDataSource(context);
    }

    /**
     * Starts the chain: on a status-0 answer, tokenCallback stores the token and calls
     * requestImage on its own, so one call ends in an image or an error.
     */
    public void requestToken() {
        if (callback == null) {
            // no callbacks
            return;
        }
        OkHttpClient client = HttpClientProvider.getClient();
        Request.Builder b = new Request.Builder();
        b.url(getTokenUrl()).get();
        Call call = client.newCall(b.build());
        call.enqueue(tokenCallback);
    }

    public void requestImage(){
        OkHttpClient client = HttpClientProvider.getClient();
        Request.Builder b = new Request.Builder();
        // Sends the token saved by the last successful token response. Before the first one, token
        // is null, so a token is requested instead, which loads its image.
        if (token == null) {
            requestToken();
            return;
        }
        // The server ties the image to the token sent in this header, and onCaptchaLoaded later
        // hands the same token back to the caller.
        b.url(getImageUrl()).addHeader("token",token).get();
        Call call = client.newCall(b.build());
        call.enqueue(imageCallback);
    }


    public void setCallback(CaptchaCallback c) {
        callback = c;
    }

    public String getImageUrl() {
        return "https://api.backend.example/api/images";
    }

    public String getTokenUrl() {
        return "https://api.backend.example/api/token";
    }

    /**
     * Callback for processing UI- related work
     */
    public interface CaptchaCallback {

        void onError(String message);

        void onCaptchaLoaded(String token, Bitmap captcha);
    }

    /**
     * handler for token request
     */
    private Callback tokenCallback = new Callback() {
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                CaptchaDataSource.this.postError("responseBody==null");
                return;
            }
            // Reads the whole body into a string. An IOException here is not caught and goes back
            // to OkHttp, so no error is posted for it.
            String rawResponse = responseBody.string();
            try {
                JSONObject jsonObject = new JSONObject(rawResponse);
                // getInt throws JSONException when "status" is missing or not numeric; the catch
                // below reports it together with the raw JSON.
                int status = jsonObject.getInt("status");
                String message = null;

                if (jsonObject.has("msg")) {
                    message= jsonObject.getString("msg");
                }
                // Without "msg", message is still null here, and DataUtil.orDefault is given a
                // fallback that quotes the raw body. For example, {"status":3} is formatted into
                // "...Data :{{"status":3}}".
                message = DataUtil.orDefault(message, String.format("Sorry, The image captcha request failed.\nData :{%s}", rawResponse));
                // On status 0 the "msg" value is the token itself: {"status":0,"msg":"abc"} stores
                // "abc" and then requests the image for it.
                if (status == 0) {
                    token = message;

                    requestImage();
                } else {
                    postError(message);
                }
                responseBody.close();
            } catch (JSONException e) {
                e.printStackTrace();
                CaptchaDataSource.this.postError(e.toString() + "\njson:" + rawResponse);
            }

        }

        @Override
        public void onFailure(Call call, IOException e) {
            CaptchaDataSource.this.postError(e.toString());
        }
    };

    private final Callback imageCallback = new Callback() {
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            ResponseBody body = response.body();
            if (body == null){
               postError(String.format("Sorry, request failed, message:{\n%s\n}","response body is null"));
               return;
            }
            // If decoding yields null (an error answer, not a picture), the error is reported
            // instead. The body is closed either way.
            Bitmap bitmap = BitmapUtils.decodeStream(body.byteStream());
            // Logs the decoded bitmap, or the text "null" when decoding gave none.
            Log.d("fa2", String.valueOf(bitmap));
            if (bitmap != null)
                postCaptcha(token, bitmap);
            else
                postError(String.format("Sorry, request failed, message:{\n%s\n}", "HTTP " + response.code() + ", no captcha image"));
            body.close();

        }

        @Override
        public void onFailure(Call call, IOException e) {
            postError(e.toString());
        }
    };


}
