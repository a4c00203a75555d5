/*
 * Checks that services made by NetworkApi against MockWebServer send the expected path, header and
 * JSON body, and that they hand both parsed replies and failures to a BaseObserver. RxJava's io
 * and main-thread schedulers are replaced with trampoline, so each call runs on the test thread
 * and Capture holds its result as soon as run returns.
 */
package com.pelratec.earphone.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.model.ApiServer;
import com.pelratec.earphone.model.request.LoginRequest;
import com.pelratec.earphone.model.request.SendCodeRequest;
import com.pelratec.earphone.model.response.CommonResponse;
import com.pelratec.earphone.model.response.UserInfoResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NetworkApiTest {
    private final MockWebServer server = new MockWebServer();
    private ApiServer api;

    static class Capture<T> extends BaseObserver<T> {
        T value;
        Throwable error;
        @Override public void onSuccess(T t) { value = t; }
        @Override public void onFailure(Throwable e) { error = e; }
    }

    @Before
    public void setUp() throws IOException {
        // Trampoline runs work right away on the calling thread; tearDown resets both plugins so
        // that later tests get the real schedulers back.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        server.start();
        // BASE_URL is set, without the trailing slash of the server root, before the service is
        // created.
        AppApplication.BASE_URL = server.url("/").toString().replaceAll("/$", "");
        api = NetworkApi.createService(ApiServer.class);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    private static <T> Capture<T> run(Observable<T> call) {
        Capture<T> c = new Capture<>();
        call.compose(NetworkApi.applySchedulers(c)); // no subscribe(), as in the repositories
        // The capture is returned at once; because the schedulers are trampoline, the request and
        // its callbacks have already run by then.
        return c;
    }

    @Test
    public void successAndErrorEnvelopeAreParsed() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"errNo\":0,\"data\":{\"token\":\"tk\",\"user\":{\"nickName\":\"Ann\"}}}"));
        Capture<UserInfoResponse> ok = run(api.login(new LoginRequest("+86", "acc", "pw")));
        assertEquals("Ann", ok.value.getData().getUser().getNickName());
        RecordedRequest req = server.takeRequest();
        assertEquals("/api/user/app/login", req.getPath());
        assertEquals("android", req.getHeader("os"));
        assertEquals("{\"areaCode\":\"+86\",\"account\":\"acc\",\"password\":\"pw\"}", req.getBody().readUtf8());

        // A server error keeps errNo/errMsg for the caller, which hands them to its listener.
        server.enqueue(new MockResponse().setBody("{\"errNo\":1003,\"errMsg\":\"code expired\"}"));
        Capture<CommonResponse<String>> err = run(api.sendCode(new SendCodeRequest("+86", "acc")));
        // errNo and errMsg come back as getCode and getMsg on a successful reply, not through
        // onFailure.
        assertEquals(1003, err.value.getCode());
        assertEquals("code expired", err.value.getMsg());
    }

    @Test
    public void httpErrorAndFailedConnectionReachOnFailure() throws IOException {
        server.enqueue(new MockResponse().setResponseCode(500));
        // A 500 status reaches onFailure as an HttpException; after the server is shut down the
        // connection fails, giving an IOException.
        assertTrue(run(api.logout()).error instanceof retrofit2.HttpException);
        server.shutdown();
        assertTrue(run(api.logout()).error instanceof IOException);
    }
}
