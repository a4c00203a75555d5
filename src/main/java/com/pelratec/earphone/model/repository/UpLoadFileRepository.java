/*
 * Uploads one file as a multipart form part named "file", using the file's own name, and reports
 * the server reply or the failure to the listener.
 */
package com.pelratec.earphone.model.repository;

import com.pelratec.earphone.http.BaseObserver;
import com.pelratec.earphone.http.NetworkApi;
import com.pelratec.earphone.model.OnDataResultListener;
import com.pelratec.earphone.model.response.FilesResponse;
import com.pelratec.earphone.utils.ALog;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class UpLoadFileRepository extends CommonRepository {
    public void uploadFiles(File file, OnDataResultListener listener) {
        // 创建 RequestBody
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // 将文件封装为 MultipartBody.Part
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        apiService.updateFile(body)
                .compose(NetworkApi.applySchedulers(new BaseObserver<FilesResponse>() {
                    @Override
                    public void onSuccess(FilesResponse infoData) {
                        // The listener is called without a null check, so callers must pass one;
                        // it receives errNo, errMsg and the whole response.
                        listener.onDataResult(infoData.getErrNo(), infoData.getErrMsg(), infoData);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        ALog.e("UserInfo Error: " + e.toString());
                        // Only the Throwable's toString is forwarded.
                        listener.onError(e.toString());
                    }
                }));
    }

}
