/*
 * Builds Retrofit service proxies against a server base URL that is read from the app's private
 * settings preferences and cached in a static field. createService can add a token header to every
 * request. It registers the scalars converter before the Gson one and adds the RxJava2 call
 * adapter.
 */
package com.project.diagsys.util;

import android.content.Context;

import com.project.diagsys.application.MyApplication;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ServiceGenerator {
    public static final String SETTINGS = "settings";
    public static final String BASE_URL = "base_url";
    /**
     * Null until first read. getBaseUrl loads it only once, so UpdateUrl must be called after the
     * stored setting changes.
     */
    private static String baseUrl;

    /** Re-reads the server's address from the settings. */
    public static void UpdateUrl() {
        baseUrl = MyApplication.getContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                .getString(BASE_URL, "http://localhost:8080/");
    }

    public static String getBaseUrl() {
        if (baseUrl == null) {
            UpdateUrl();
        }
        return baseUrl;
    }

    public static <S> S createService(Class<S> serviceClass, String token) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        // With a null token no interceptor is added, so requests go out without the header.
        if (token != null) {
            client.addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("token", token).build()));
        }
        // Retrofit tries converters in the order they were added, so String return types get the
        // raw body from scalars before Gson is tried.
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(GsonUtil.getInstance()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(serviceClass);
    }
}
