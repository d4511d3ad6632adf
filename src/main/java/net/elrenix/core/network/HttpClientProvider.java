package net.elrenix.core.network;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The one OkHttpClient of the app. When the system property "elrenix.server" names a server
 * (e.g. http://127.0.0.1:PORT, the stand-in server), every request goes there, keeping its path
 * and query; otherwise to the URL it was written with.
 */
public class HttpClientProvider {
    public static final String SERVER_PROPERTY = "elrenix.server";

    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(redirect(chain.request())))
                    .build();
        }
        return client;
    }

    private static Request redirect(Request request) {
        String server = System.getProperty(SERVER_PROPERTY);
        HttpUrl target = server == null ? null : HttpUrl.parse(server);
        if (target == null) {
            return request;
        }
        HttpUrl url = request.url().newBuilder()
                .scheme(target.scheme()).host(target.host()).port(target.port()).build();
        return request.newBuilder().url(url).build();
    }
}
