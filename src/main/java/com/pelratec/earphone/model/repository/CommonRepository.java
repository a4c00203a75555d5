/*
 * Base for the app's repositories. Each instance gets the application context, its own Gson, an
 * API service from NetworkApi and a device-connected LiveData. Static fields hold one shared
 * instance of every concrete repository, created when this class is initialised. The class also
 * fetches app info from the server.
 */
package com.pelratec.earphone.model.repository;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.http.BaseObserver;
import com.pelratec.earphone.http.NetworkApi;
import com.pelratec.earphone.model.ApiServer;
import com.pelratec.earphone.model.OnDataResultListener;
import com.pelratec.earphone.model.response.AppInfoResponse;
import com.pelratec.earphone.utils.ALog;

public class CommonRepository {

    /**
     * Each of these runs the base constructor, so every repository builds its own API service and
     * Gson.
     */
    public static OARepository mOARepository = new OARepository();
    public static DeviceRepository mDeviceRepository = new DeviceRepository();
    public static ProductRepository mProductRepository = new ProductRepository();
    public static MediaRepository mMediaRepository = new MediaRepository();
    public static TranslationRepository mTranslationRepository = new TranslationRepository();
    public static AIRepository mAIRepository = new AIRepository();
    public static MeetingRepository mMeetingRepository = new MeetingRepository();
    public static UpLoadFileRepository mUpLoadFileRepository = new UpLoadFileRepository();

    private static CommonRepository instance = null;
    public Context mContext;  //上下文
    public Gson mGson;   //用于gson转换
    public ApiServer apiService;   //api接口
    public MutableLiveData<Boolean> isDeviceConnected;//是否已连接耳机

    public CommonRepository() {
        mContext = AppApplication.getInstance();
        mGson = new Gson();  //用于gson转换
        apiService = NetworkApi.createService(ApiServer.class);   //api接口
        isDeviceConnected = new MutableLiveData<>();//是否已经处于连接状态
    }

    /**
     * Created on the first call and reused afterwards. It is a separate object from the
     * repositories held in the static fields.
     */
    public static CommonRepository getInstance() {
        if (instance == null)
            instance = new CommonRepository();

        return instance;
    }

    /**
     * 获取app基本信息
     */
    public void onGetAppInfo(OnDataResultListener listener) {
        // The server's code, message and raw data go to the listener. A failure is logged and
        // passed on as the exception text.
        BaseObserver<AppInfoResponse> appInfoObserver = new BaseObserver<AppInfoResponse>() {
            @Override
            public void onSuccess(AppInfoResponse appInfoResponse) {
                if (listener == null)
                    return;
                listener.onDataResult(appInfoResponse.getErrNo(), appInfoResponse.getErrMsg(), appInfoResponse.getData());
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("onGetAppInfo Error: " + e.toString());
                if (listener == null)
                    return;
                listener.onError(e.toString());
            }
        };
        apiService.getAppInfo().compose(NetworkApi.applySchedulers(appInfoObserver));
    }

    /**
     * Reads the application-wide region flag, not any state of this repository.
     */
    public boolean isChina() {
        return AppApplication.isChina;
    }
}
