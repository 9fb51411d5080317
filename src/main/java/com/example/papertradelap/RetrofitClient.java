/*
 * Lazily builds one Retrofit for the whole app. Its OkHttp client keeps every response cookie in
 * the shared cookieManager, and its callbacks run on the main thread.
 */
package com.example.papertradelap;

import android.os.Handler;
import android.os.Looper;

import java.net.CookieManager;
import java.net.CookiePolicy;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    /**
     * Retrofit requires a base URL ending in "/", and relative paths such as "api/login" resolve
     * against it.
     */
    private static final String BASE_URL = "https://app.example/";

    // The login's session cookies land here; MainActivity copies them into the WebView.
    public static CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    private static Retrofit retrofit;

    public static Retrofit getClient() {
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .cookieJar(new JavaNetCookieJar(cookieManager))
                    .build();
            Handler main = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .callbackExecutor(main::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
