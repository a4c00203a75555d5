/*
 * Times each HTTP call by taking the wall-clock gap around chain.proceed, logs it in milliseconds
 * through ALog.e under TAG, and returns the response unchanged. If proceed throws, no time is
 * logged.
 */
package com.pelratec.earphone.http.intercerptor;

import com.pelratec.earphone.utils.ALog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ResponseInterceptor implements Interceptor {
    private static final String TAG = "[ResponseInterceptor]";

    @Override
    public Response intercept(Chain chain) throws IOException {
        long startTime = System.currentTimeMillis();

        Request request = chain.request();
        Response response = chain.proceed(request);

        long requestSpendTime = System.currentTimeMillis() - startTime;

        ALog.e(TAG, "requestSpendTime=" + requestSpendTime + "ms");
        return response;
    }

}
