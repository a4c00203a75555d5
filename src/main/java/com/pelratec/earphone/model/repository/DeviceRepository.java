/*
 * Manages the user's earphone records, mostly through server calls. Results reach an
 * OnDataResultListener as code, message and data, and failures are logged and passed on as
 * exception text. When the is_login preference is false, listing and single deletion use the local
 * device database instead of the server. A successful server listing also publishes the bound MACs
 * to bindMacMutableLiveData on the shared static DeviceRepository.
 */
package com.pelratec.earphone.model.repository;

import androidx.lifecycle.MutableLiveData;

import com.pelratec.earphone.app.AppApplication;
import com.pelratec.earphone.http.BaseObserver;
import com.pelratec.earphone.http.NetworkApi;
import com.pelratec.earphone.model.OnDataResultListener;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.DeviceEntity;
import com.pelratec.earphone.model.request.DeviceRequest;
import com.pelratec.earphone.model.request.IdsRequest;
import com.pelratec.earphone.model.response.CommonResponse;
import com.pelratec.earphone.model.response.DeviceResponse;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.SPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceRepository extends CommonRepository {

    public MutableLiveData<DeviceResponse.DataBean.ListBean> deviceBeanMutableLiveData;
    /**
     * Written only by the logged-in path of getDeviceList, and always on the static
     * mDeviceRepository instance.
     */
    public MutableLiveData<List<String>> bindMacMutableLiveData;//已经托管过的耳机mac集合;


    public DeviceRepository() {
        super();
        deviceBeanMutableLiveData = new MutableLiveData<>();
        bindMacMutableLiveData = new MutableLiveData<>();//已经托管过的耳机mac集合
    }

    /**
     * Sends the MAC as a single-entry map. The server's Boolean answer is passed on as data.
     */
    public void queryDeviceActivate(String mac,OnDataResultListener listener) {
        Map<String, String> reqMap = new HashMap<>();
        reqMap.put("mac", mac);
        BaseObserver<CommonResponse<Boolean>> observer = new BaseObserver<CommonResponse<Boolean>>() {
            @Override
            public void onSuccess(CommonResponse<Boolean> commonResponse) {
                if (listener == null)
                    return;
                listener.onDataResult(commonResponse.getCode(), commonResponse.getMsg(), commonResponse.getData());
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("addDevice Error: " + e.toString());
                if (listener == null)
                    return;
                listener.onError(e.toString());
            }
        };
        apiService.queryDeviceActivate(reqMap).compose(NetworkApi.applySchedulers(observer));
    }
    public void addDevice(DeviceEntity deviceEntity,String deviceLicense, OnDataResultListener listener) {
        // The entity name fills both of the first two request fields, the same pairing
        // getDeviceList uses for name and Bluetooth name. The license string goes in as the last
        // field.
        DeviceRequest req = new DeviceRequest(deviceEntity.getName(), deviceEntity.getName(), deviceEntity.getMac(),
                deviceEntity.getVersion(), deviceEntity.getModelCode(), deviceEntity.getLinkType(),deviceLicense);
        BaseObserver<CommonResponse<String>> observer = new BaseObserver<CommonResponse<String>>() {
            @Override
            public void onSuccess(CommonResponse<String> commonResponse) {
                if (listener == null)
                    return;
                listener.onDataResult(commonResponse.getCode(), commonResponse.getMsg(), commonResponse.getData());
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("addDevice Error: " + e.toString());
                if (listener == null)
                    return;
                listener.onError(e.toString());
            }
        };
        apiService.addDevice(req).compose(NetworkApi.applySchedulers(observer));
    }

    public void getDeviceList(int pageSize, int pageNum, OnDataResultListener listener) {
        // When is_login is false, the list is built from every locally stored device, and pageSize
        // and pageNum are ignored.
        if (!SPUtil.getInstance(AppApplication.getInstance()).getBoolean("is_login")) {
            //初始化一个数据，从本地数据库里面读取
            DeviceResponse deviceResponse = new DeviceResponse();
            // A synthetic success with code 0, so callers handle local and server lists the same
            // way.
            deviceResponse.setErrNo(0);
            DeviceResponse.DataBean dataBean = new DeviceResponse.DataBean();
            List<DeviceResponse.DataBean.ListBean> dataList = new ArrayList<>();
            List<DeviceEntity> deviceList = BaseDatabase.getInstance(AppApplication.getInstance()).deviceDao().getAllDevice();
            for (int i = 0; i < deviceList.size(); i++) {
                DeviceEntity deviceEntity = deviceList.get(i);
                DeviceResponse.DataBean.ListBean listBean = new DeviceResponse.DataBean.ListBean();
                // Local rows have no server or user id, so both are set to empty strings. The
                // device name also serves as the Bluetooth name.
                listBean.setId("");
                listBean.setUserId("");
                listBean.setName(deviceEntity.getName());
                listBean.setBluetoothName(deviceEntity.getName());
                listBean.setLinkType(deviceEntity.getLinkType());
                listBean.setModelCode(deviceEntity.getModelCode());
                listBean.setMac(deviceEntity.getMac());
                listBean.setVersion(deviceEntity.getVersion());
                dataList.add(listBean);
            }
            dataBean.setList(dataList);
            deviceResponse.setData(dataBean);
            // The database is read before this check, so the query still runs when the listener is
            // null.
            if (listener == null)
                return;
            // Like the server path, this passes only the DataBean.
            listener.onDataResult(deviceResponse.getErrNo(), deviceResponse.getErrMsg(), dataBean);
            return;
        }
        BaseObserver<DeviceResponse> observer = new BaseObserver<DeviceResponse>() {
            @Override
            public void onSuccess(DeviceResponse deviceResponse) {
                DeviceResponse.DataBean dataBean = deviceResponse.getData();
                // With a null listener the method returns before touching the bound-MAC list. That
                // LiveData is therefore refreshed only when a listener was given.
                if (listener == null)
                    return;
                listener.onDataResult(deviceResponse.getErrNo(), deviceResponse.getErrMsg(), dataBean);
                // An error reply carries no data bean; the bound MACs then keep their old value.
                if (dataBean == null)
                    return;
                List<DeviceResponse.DataBean.ListBean> dataList = dataBean.getList();
                // A null or empty list publishes an empty MAC list, which replaces any earlier
                // bindings.
                if (dataList == null || dataList.isEmpty()) {
                    mDeviceRepository.bindMacMutableLiveData.postValue(new ArrayList<>());
                    return;
                }
                // MACs are copied in server order, with duplicates and nulls kept as they are. For
                // three devices the posted list holds three entries.
                List<String> bindMacList = new ArrayList<>();
                for (int i = 0; i < dataList.size(); i++) {
                    bindMacList.add(dataList.get(i).getMac());
                }
                // postValue can be called from any thread. The value goes to the shared static
                // instance, which is not necessarily this object.
                mDeviceRepository.bindMacMutableLiveData.postValue(bindMacList);
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("getDeviceList Error: " + e.toString());
                if (listener == null)
                    return;
                listener.onError(e.toString());
            }
        };
        // Page size and number are sent as decimal strings, so 20 and 1 become "20" and "1".
        apiService.getDeviceAll(pageSize + "", pageNum + "").compose(NetworkApi.applySchedulers(observer));
    }

    /**
     * Fetches one device by its server id and passes the single list bean on as data.
     */
    public void getDeviceDetails(String deviceId, OnDataResultListener listener) {
        BaseObserver<CommonResponse<DeviceResponse.DataBean.ListBean>> observer = new BaseObserver<CommonResponse<DeviceResponse.DataBean.ListBean>>() {
            @Override
            public void onSuccess(CommonResponse<DeviceResponse.DataBean.ListBean> beanCommonResponse) {
                if (listener == null)
                    return;
                listener.onDataResult(beanCommonResponse.getCode(), beanCommonResponse.getMsg(), beanCommonResponse.getData());
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("getDeviceDetails Error: " + e.toString());
                if (listener == null)
                    return;
                listener.onError(e.toString());
            }
        };
        apiService.getDeviceDetail(deviceId).compose(NetworkApi.applySchedulers(observer));
    }

    /**
     * Uses the four-argument request built from id, name, Bluetooth name and MAC.
     */
    public void updateDevice(String id, String name, String bluetoothName, String mac, OnDataResultListener listener) {
        BaseObserver<CommonResponse<String>> observer = new BaseObserver<CommonResponse<String>>() {

            @Override
            public void onSuccess(CommonResponse<String> commonResponse) {
                if (listener == null)
                    return;
                listener.onDataResult(commonResponse.getCode(), commonResponse.getMsg(), commonResponse.getData());
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("updateDevice Error: " + e.toString());
                if (listener == null)
                    return;
                listener.onError(e.toString());
            }
        };
        apiService.updateDevice(new DeviceRequest(id, name, bluetoothName, mac)).compose(NetworkApi.applySchedulers(observer));
    }

    public void deleteDevice(String ids, OnDataResultListener listener) {
        // When logged out, the argument is treated as a MAC and removed locally. The result is
        // reported as code 0 with an empty message and empty data.
        if (!SPUtil.getInstance(AppApplication.getInstance()).getBoolean("is_login")) {//没有登录就删除本地的数据库耳机设备
            BaseDatabase.getInstance(AppApplication.getInstance()).deviceDao().deleteDeviceByMac(ids);
            if (listener == null)
                return;
            listener.onDataResult(0, "", "");
            return;
        }
        // When logged in, the single id is wrapped in a one-element array and sent through the
        // array overload.
        deleteDevice(new String[]{ids}, listener);
    }

    /**
     * Deletes all the given server ids in one request. The server's reply is passed on unchanged.
     */
    public void deleteDevice(String[] ids, OnDataResultListener listener) {
        BaseObserver<CommonResponse<String>> observer = new BaseObserver<CommonResponse<String>>() {
            @Override
            public void onSuccess(CommonResponse<String> commonResponse) {
                if (listener == null)
                    return;
                listener.onDataResult(commonResponse.getCode(), commonResponse.getMsg(), commonResponse.getData());
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("updateDevice Error: " + e.toString());
                if (listener == null)
                    return;
                listener.onError(e.toString());
            }
        };
        apiService.deleteDevice(new IdsRequest(ids)).compose(NetworkApi.applySchedulers(observer));
    }
}
