/*
 * Wraps the inherited apiService calls for Koran voice, text and translation lists, wallpaper and
 * card lists, and wallpaper upload and delete. Each call converts its arguments and subscribes
 * with a BaseObserver through NetworkApi.applySchedulers. The list fetches that succeed with errNo
 * 0 store the total in a public int field and push the page into a public MutableLiveData, which
 * is how observers read the data. Every call also reports to an optional OnDataResultListener, and
 * transport failures are logged before being forwarded as a string.
 */
package com.pelratec.earphone.model.repository;

import androidx.lifecycle.MutableLiveData;

import com.pelratec.earphone.http.BaseObserver;
import com.pelratec.earphone.http.FileUploadUtils;
import com.pelratec.earphone.http.NetworkApi;
import com.pelratec.earphone.model.OnDataResultListener;
import com.pelratec.earphone.model.entity.Song;
import com.pelratec.earphone.model.response.CommonResponse;
import com.pelratec.earphone.model.response.KoranTranslationVoiceResponse;
import com.pelratec.earphone.model.response.WallpaperCardResponse;
import com.pelratec.earphone.utils.ALog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaRepository extends CommonRepository {

    /**
     * Each list LiveData holds only the most recent page that was posted, not an accumulation of
     * pages, so any paging merge has to happen in the observer.
     */
    public MutableLiveData<List<KoranTranslationVoiceResponse.DataBean.ListBean>> voiceListMutableLiveData = new MutableLiveData<>();
    public MutableLiveData<List<KoranTranslationVoiceResponse.DataBean.ListBean>> koranListMutableLiveData = new MutableLiveData<>();
    public MutableLiveData<List<KoranTranslationVoiceResponse.DataBean.ListBean>> translationListMutableLiveData = new MutableLiveData<>();
    /**
     * getWallpaperList and getCardList both write this one LiveData, so an observer cannot tell
     * from the value which list it came from.
     */
    public MutableLiveData<List<WallpaperCardResponse.DataBean.ListBean>> wallpaperCardsListMutableLiveData = new MutableLiveData<>();
    public MutableLiveData<Song> songMutableLiveData = new MutableLiveData<>();
    public MutableLiveData<Boolean> deleteWallpaperMutableLiveData = new MutableLiveData<>();

    public int translationTotal;//古兰经译文总数
    public int voiceTotal;//古兰经读音总数
    public int koranTotal;//古兰经经文总数
    public int wallpaperTotal;//名片壁纸总数
    /**
     * Starts at 0 like the other totals and changes only after a getCardList response with errNo
     * 0.
     */
    public int cardsTotal = 0;

    /**
     * The voice, Koran and translation fetches follow the same pattern and differ only in the
     * endpoint, the total field and the LiveData they update.
     */
    public void getVoiceList(int pageSize, int pageNumber, OnDataResultListener onDataResultListener)
    {
        // Page size and page number are sent as decimal strings, for example 20 and 1 become "20"
        // and "1".
        apiService.getVoiceList(pageSize + "", pageNumber + "")
                .compose(NetworkApi.applySchedulers(new BaseObserver<KoranTranslationVoiceResponse>() {
                    @Override
                    public void onSuccess(KoranTranslationVoiceResponse koranTranslationVoiceResponse) {
                        // A nonzero errNo leaves voiceTotal and the LiveData unchanged but still
                        // reaches the listener below, so a server-side error is seen only by the
                        // listener.
                        if (koranTranslationVoiceResponse.getErrNo()==0)
                        {
                            voiceTotal = koranTranslationVoiceResponse.getData().getTotal();
                            // postValue can be called from any thread and delivers on the main
                            // thread, and if two pages are posted before delivery only the later
                            // one is seen.
                            voiceListMutableLiveData.postValue(koranTranslationVoiceResponse.getData().getList());
                        }
                        // The listener gets errNo, errMsg and the whole response, whether or not
                        // errNo was 0.
                        if(onDataResultListener == null) return ;
                        onDataResultListener.onDataResult(koranTranslationVoiceResponse.getErrNo(), koranTranslationVoiceResponse.getErrMsg(),koranTranslationVoiceResponse );
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // Failures are logged even when there is no listener, and the listener
                        // sees only e.toString(), not the Throwable.
                        ALog.e("getVoiceList Error: " + e.toString());
                        if(onDataResultListener == null) return ;
                        onDataResultListener.onError(e.toString());
                    }
                }));

    }

    /**
     * Same flow as getVoiceList, but it writes koranTotal and koranListMutableLiveData.
     */
    public void getKoranList(int pageSize, int pageNumber, OnDataResultListener onDataResultListener)
    {
        apiService.getKoranList(pageSize + "", pageNumber + "")
                .compose(NetworkApi.applySchedulers(new BaseObserver<KoranTranslationVoiceResponse>() {
                    @Override
                    public void onSuccess(KoranTranslationVoiceResponse koranTranslationVoiceResponse) {
                        if (koranTranslationVoiceResponse.getErrNo()==0)
                        {
                            koranTotal = koranTranslationVoiceResponse.getData().getTotal();
                            koranListMutableLiveData.postValue(koranTranslationVoiceResponse.getData().getList());
                        }
                        if(onDataResultListener == null) return ;
                        onDataResultListener.onDataResult(koranTranslationVoiceResponse.getErrNo(), koranTranslationVoiceResponse.getErrMsg(),koranTranslationVoiceResponse );
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        ALog.e("getKoranList Error: " + e.toString());
                        if(onDataResultListener == null) return ;
                        onDataResultListener.onError(e.toString());
                    }
                }));
    }

    /**
     * Same flow as getVoiceList, but it writes translationTotal and
     * translationListMutableLiveData.
     */
    public void getTranslationList(int pageSize, int pageNumber, OnDataResultListener onDataResultListener)
    {
        apiService.getTranslationList(pageSize + "", pageNumber + "")
                .compose(NetworkApi.applySchedulers(new BaseObserver<KoranTranslationVoiceResponse>() {
                    @Override
                    public void onSuccess(KoranTranslationVoiceResponse koranTranslationVoiceResponse) {
                        if (koranTranslationVoiceResponse.getErrNo()==0)
                        {
                            translationTotal = koranTranslationVoiceResponse.getData().getTotal();
                            translationListMutableLiveData.postValue(koranTranslationVoiceResponse.getData().getList());
                        }
                        if(onDataResultListener == null) return ;
                        onDataResultListener.onDataResult(koranTranslationVoiceResponse.getErrNo(), koranTranslationVoiceResponse.getErrMsg(),koranTranslationVoiceResponse );
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        ALog.e("getTranslationList Error: " + e.toString());
                        if(onDataResultListener == null) return ;
                        onDataResultListener.onError(e.toString());
                    }
                }));
    }


    /**
     * Uploads one file as a list of one under the multipart name "files", and it does not refresh
     * the wallpaper list or its total.
     */
    public void addWallpaper(File file,OnDataResultListener onDataResultListener)
    {
        List<File> files = new ArrayList<>();
        files.add(file);
        apiService.addWallpaper(FileUploadUtils.prepareMultipleFiles("files",files)).compose(NetworkApi.applySchedulers(new BaseObserver<CommonResponse<String>>() {
            @Override
            public void onSuccess(CommonResponse<String> stringCommonResponse) {
                if(onDataResultListener == null) return ;
                // Unlike the list fetches, this passes code, msg and only the String data from
                // CommonResponse rather than the whole response object.
                onDataResultListener.onDataResult(stringCommonResponse.getCode(), stringCommonResponse.getMsg(),stringCommonResponse.getData() );
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("getCardList Error: " + e.toString());
                if(onDataResultListener == null) return ;
                onDataResultListener.onError(e.toString());
            }
        }));
    }

    /**
     * Deletes a single wallpaper by id, and it neither posts to any LiveData nor changes
     * wallpaperTotal.
     */
    public void deleteWallpaper(String wallpaperId,OnDataResultListener onDataResultListener)
    {

        List<String> ids = new ArrayList<>();
        ids.add(wallpaperId);
        // The request body is a map of the form {"ids": [wallpaperId]}, for example {"ids":
        // ["42"]} for id "42".
        Map<String,List<String>> umap = new HashMap<>();
        umap.put("ids",ids);
        apiService.deleteWallpaper(umap).compose(NetworkApi.applySchedulers(new BaseObserver<CommonResponse<String>>() {
            @Override
            public void onSuccess(CommonResponse<String> stringCommonResponse) {
                if(onDataResultListener == null) return ;
                onDataResultListener.onDataResult(stringCommonResponse.getCode(), stringCommonResponse.getMsg(),stringCommonResponse.getData() );
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("getCardList Error: " + e.toString());
                if(onDataResultListener == null) return ;
                onDataResultListener.onError(e.toString());
            }
        }));
    }

    /**
     * Stores the total in wallpaperTotal, but posts into the LiveData that is shared with
     * getCardList.
     */
    public void getWallpaperList(int pageSize,int pageNumber,OnDataResultListener onDataResultListener)
    {
        apiService.getWallpaperList(pageSize + "", pageNumber + "")
                .compose(NetworkApi.applySchedulers(new BaseObserver<WallpaperCardResponse>() {
                    @Override
                    public void onSuccess(WallpaperCardResponse wallpaperCardResponse) {
                        if (wallpaperCardResponse.getErrNo()==0)
                        {
                            wallpaperTotal = wallpaperCardResponse.getData().getTotal();
                            wallpaperCardsListMutableLiveData.postValue(wallpaperCardResponse.getData().getList());
                        }
                        if(onDataResultListener == null) return ;
                        onDataResultListener.onDataResult(wallpaperCardResponse.getErrNo(), wallpaperCardResponse.getErrMsg(),wallpaperCardResponse );
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        ALog.e("getWallpaperList Error: " + e.toString());
                        if(onDataResultListener == null) return ;
                        onDataResultListener.onError(e.toString());
                    }
                }));

    }

    /**
     * Stores the total in cardsTotal but posts into wallpaperCardsListMutableLiveData, the same
     * LiveData that getWallpaperList fills.
     */
    public void getCardList(int pageSize,int pageNumber,OnDataResultListener onDataResultListener)
    {
        apiService.getCardList(pageSize + "", pageNumber + "")
                .compose(NetworkApi.applySchedulers(new BaseObserver<WallpaperCardResponse>() {
                    @Override
                    public void onSuccess(WallpaperCardResponse wallpaperCardResponse) {
                        if (wallpaperCardResponse.getErrNo()==0)
                        {
                            cardsTotal = wallpaperCardResponse.getData().getTotal();
                            wallpaperCardsListMutableLiveData.postValue(wallpaperCardResponse.getData().getList());
                        }
                        if(onDataResultListener == null) return ;
                        onDataResultListener.onDataResult(wallpaperCardResponse.getErrNo(), wallpaperCardResponse.getErrMsg(),wallpaperCardResponse );
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        ALog.e("getCardList Error: " + e.toString());
                        if(onDataResultListener == null) return ;
                        onDataResultListener.onError(e.toString());
                    }
                }));

    }

}
