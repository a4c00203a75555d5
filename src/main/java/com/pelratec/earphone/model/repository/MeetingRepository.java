/*
 * Fetches pages of meetings and uploads a file to create a meeting through the inherited
 * apiService. The list fetch pushes a successful page (errNo 0) into a public LiveData. Both calls
 * report code, message and the whole response to an optional listener, and failures are logged and
 * forwarded as strings.
 */
package com.pelratec.earphone.model.repository;

import androidx.lifecycle.MutableLiveData;

import com.pelratec.earphone.http.BaseObserver;
import com.pelratec.earphone.http.FileUploadUtils;
import com.pelratec.earphone.http.NetworkApi;
import com.pelratec.earphone.model.OnDataResultListener;
import com.pelratec.earphone.model.response.CommonResponse;
import com.pelratec.earphone.model.response.MeetingResponse;
import com.pelratec.earphone.utils.ALog;

import java.io.File;
import java.util.List;

public class MeetingRepository extends CommonRepository {

    /**
     * Holds only the latest posted page, and no total count is kept for meetings.
     */
    public MutableLiveData<List<MeetingResponse.DataBean.ListBean>> meetingListMutableLiveData = new MutableLiveData<>();

    public void getMeetingList(int pageSize, int pageNumber,OnDataResultListener onDataResultListener)
    {
        apiService.getMeetingList(pageSize + "", pageNumber + "")
                .compose(NetworkApi.applySchedulers(new BaseObserver<MeetingResponse>() {
                    @Override
                    public void onSuccess(MeetingResponse meetingResponse) {
                        // A nonzero errNo leaves the LiveData untouched, while the listener below
                        // is still called with the error code and message.
                        if (meetingResponse.getErrNo()==0)
                        {
                            meetingListMutableLiveData.postValue(meetingResponse.getData().getList());
                        }
                        if(onDataResultListener == null) return ;
                        onDataResultListener.onDataResult(meetingResponse.getErrNo(), meetingResponse.getErrMsg(),meetingResponse );
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        ALog.e("getMeetingList Error: " + e.toString());
                        if(onDataResultListener == null) return ;
                        onDataResultListener.onError(e.toString());
                    }
                }));
    }


    /**
     * Sends the file as a single multipart part named "file", and it does not refresh
     * meetingListMutableLiveData, so callers must fetch the list again to see the new meeting.
     */
    public void createMeeting(File file,OnDataResultListener onDataResultListener){
        apiService.createMeeting(FileUploadUtils.prepareFilePart("file",file)).compose(NetworkApi.applySchedulers(new BaseObserver<CommonResponse<String>>() {
            @Override
            public void onSuccess(CommonResponse<String> meetingResponse) {

                if(onDataResultListener == null) return ;
                // The whole CommonResponse is passed as data here, whereas addWallpaper passes
                // only its String payload.
                onDataResultListener.onDataResult(meetingResponse.getCode(), meetingResponse.getMsg(),meetingResponse );
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("createMeeting Error: " + e.toString());
                if(onDataResultListener == null) return ;
                onDataResultListener.onError(e.toString());
            }
        }));
    }

}
