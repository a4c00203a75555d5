/*
 * createService hands out services from a cached Retrofit instance. That instance wraps one OkHttp
 * client, which is created on first use and kept even when Retrofit is rebuilt. The client adds
 * headers from NetworkRequiredInfo and the current date-time, then passes each request through
 * ResponseInterceptor. applySchedulers goes with the Rx services: composing it into a service's
 * Observable starts the call.
 */
package com.pelratec.earphone.http;

import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.http.intercerptor.ResponseInterceptor;
import com.pelratec.earphone.utils.DateUtil;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit services against AppApplication.BASE_URL, with the app's common headers on every call.
 */
public final class NetworkApi {
    /**
     * Reached only through the synchronized getRetrofit, so its lazy creation happens under that
     * lock.
     */
    private static OkHttpClient okHttpClient;
    private static Retrofit retrofit;

    private NetworkApi() {
    }

    public static <S> S createService(Class<S> serviceClass) {
        return getRetrofit().create(serviceClass);
    }

    /**
     * Runs the call on the io scheduler and subscribes the observer on the main thread; the
     * request is sent when the transformer is applied, so callers need not subscribe.
     */
    public static <T> ObservableTransformer<T, T> applySchedulers(final Observer<T> observer) {
        return upstream -> {
            Observable<T> observable = upstream.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            observable.subscribe(observer);
            return observable;
        };
    }

    private static synchronized Retrofit getRetrofit() {
        // Retrofit requires a base URL that ends in "/"; the same string is then compared with the
        // cached instance's base URL.
        String baseUrl = AppApplication.BASE_URL + "/";
        // Rebuilt only when BASE_URL has changed since the last service was made.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(getOkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    private static OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            // The interceptor keeps this object and reads each value per request, so a new token
            // or language takes effect on the next call without rebuilding the client.
            INetworkRequiredInfo info = new NetworkRequiredInfo(AppApplication.getInstance());
            // Waits up to 30 s to connect and 60 s for each read or write.
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(chain -> {
                        Request.Builder builder = chain.request().newBuilder().header("os", "android");
                        header(builder, "appVersionCode", info.getAppVersionCode());
                        header(builder, "appVersionName", info.getAppVersionName());
                        header(builder, "datetime", DateUtil.getDateTime());
                        header(builder, "lang", info.getLang());
                        // A null or empty token sends no Authorization header.
                        String token = info.getToken();
                        if (token != null && !token.isEmpty()) {
                            builder.header("Authorization", "Bearer " + token);
                        }
                        // This interceptor is added first, so ResponseInterceptor sees the request
                        // only after these headers are set.
                        return chain.proceed(builder.build());
                    })
                    .addInterceptor(new ResponseInterceptor())
                    .build();
        }
        return okHttpClient;
    }

    /**
     * OkHttp rejects null header values, so a null value leaves the header off instead of failing
     * the request.
     */
    private static void header(Request.Builder builder, String name, String value) {
        if (value != null) {
            builder.header(name, value);
        }
    }
}
