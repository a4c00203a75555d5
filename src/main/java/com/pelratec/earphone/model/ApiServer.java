/*
 * Declares the app's HTTP endpoints for Retrofit, which generates the implementation. Each method
 * returns an RxJava Observable, and the relative paths resolve against the base URL of the
 * Retrofit instance that creates it. Paged lists take pageSize and pageNumber as string query
 * parameters, single-item lookups take an id, and most writes return a CommonResponse wrapping a
 * string, boolean or entity. Streaming chat endpoints hand back the raw ResponseBody for the
 * caller to read.
 */
package com.pelratec.earphone.model;

import com.pelratec.earphone.model.entity.AccountEntity;
import com.pelratec.earphone.model.request.BindRequest;
import com.pelratec.earphone.model.request.ContentRequest;
import com.pelratec.earphone.model.request.DeviceRequest;
import com.pelratec.earphone.model.request.IdsRequest;
import com.pelratec.earphone.model.request.LoginRequest;
import com.pelratec.earphone.model.request.RegisterRequest;
import com.pelratec.earphone.model.request.SendCodeRequest;
import com.pelratec.earphone.model.request.TranslationRequest;
import com.pelratec.earphone.model.response.AIResponse;
import com.pelratec.earphone.model.response.AppInfoResponse;
import com.pelratec.earphone.model.response.BannerResponse;
import com.pelratec.earphone.model.response.CategoryProductResponse;
import com.pelratec.earphone.model.response.CommonResponse;
import com.pelratec.earphone.model.response.DeviceResponse;
import com.pelratec.earphone.model.response.FilesResponse;
import com.pelratec.earphone.model.response.GalleryResponse;
import com.pelratec.earphone.model.response.KoranTranslationVoiceResponse;
import com.pelratec.earphone.model.response.LanguageResponse;
import com.pelratec.earphone.model.response.MeetingResponse;
import com.pelratec.earphone.model.response.OTAResponse;
import com.pelratec.earphone.model.response.ProductCategoryResponse;
import com.pelratec.earphone.model.response.ProductResponse;
import com.pelratec.earphone.model.response.UserInfoResponse;
import com.pelratec.earphone.model.response.VoiceResponse;
import com.pelratec.earphone.model.response.WallpaperCardResponse;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface ApiServer {
    /**
     * Uses the same path as getOTAApp; the one JSON reply is parsed as AppInfoResponse here and as
     * OTAResponse there.
     */
    @GET("api/apk/app/lastVersion")
    Observable<AppInfoResponse> getAppInfo();

    /**
     * Uses POST with no arguments, unlike the GET on the apk path of the same shape.
     */
    @POST("api/bin/app/lastVersion")
    Observable<OTAResponse> getOTAFirmware();

    @GET("api/apk/app/lastVersion")
    Observable<OTAResponse> getOTAApp();

    @GET("api/good/category/app/dicData/good")
    Observable<CategoryProductResponse> getCategoryProductALL();

    @GET("api/good/category/app/dicData")
    Observable<ProductCategoryResponse> getProductCategory();

    /**
     * Retrofit leaves out a query parameter whose argument is null, so passing null drops that
     * paging value from the URL.
     */
    @GET("api/device/app/mine/page")
    Observable<DeviceResponse> getDeviceAll(@Query("pageSize") String pageSize,@Query("pageNumber") String pageNumber);

    /**
     * Detail calls reuse the list item bean of the matching page response as their payload type,
     * so one model parses both shapes.
     */
    @GET("api/device/app/detail")
    Observable<CommonResponse<DeviceResponse.DataBean.ListBean>> getDeviceDetail(@Query("id") String id);

    @GET("api/good/app/detail/modelCode")
    Observable<CommonResponse<ProductResponse.DataBean.ListBean>> getProductDetailByModel(@Query("modelCode") String modelCode);

    @GET("api/good/app/detail")
    Observable<CommonResponse<CategoryProductResponse.DataBean.ListBean>> getProductDetail(@Query("id") String id);

    @GET("api/good/app/page")
    Observable<ProductResponse> getProductList(@Query("pageSize") String pageSize,@Query("pageNumber") String pageNumber
            ,@Query("categoryId") String categoryId);

    @GET("api/aiGallery/app/page")
    Observable<GalleryResponse> getGalleryAll(@Query("pageSize") String pageSize,@Query("pageNumber") String pageNumber);

    /**
     * These three pages share KoranTranslationVoiceResponse; only the path decides which
     * collection comes back.
     */
    @GET("api/koran/app/page")
    Observable<KoranTranslationVoiceResponse> getKoranList(@Query("pageSize") String pageSize,@Query("pageNumber") String pageNumber);

    @GET("api/translation/app/page")
    Observable<KoranTranslationVoiceResponse> getTranslationList(@Query("pageSize") String pageSize,@Query("pageNumber") String pageNumber);

    @GET("api/music/app/page")
    Observable<KoranTranslationVoiceResponse> getVoiceList(@Query("pageSize") String pageSize,@Query("pageNumber") String pageNumber);

    @GET("api/wallPaper/app/page")
    Observable<WallpaperCardResponse> getWallpaperList(@Query("pageSize") String pageSize, @Query("pageNumber") String pageNumber);

    @GET("api/card/app/page")
    Observable<WallpaperCardResponse> getCardList(@Query("pageSize") String pageSize, @Query("pageNumber") String pageNumber);

    @GET("api/swiper/app/all")
    Observable<BannerResponse> getBannerList();

    @GET("api/meeting/app/page")
    Observable<MeetingResponse> getMeetingList(@Query("pageSize") String pageSize, @Query("pageNumber") String pageNumber);

    @POST("api/user/app/register")
    Observable<UserInfoResponse> register(@Body RegisterRequest registerRequest);

    @POST("api/user/app/login")
    Observable<UserInfoResponse> login(@Body LoginRequest loginRequest);

    /**
     * Posts to the closeAccount path with no body.
     */
    @POST("api/user/app/closeAccount")
    Observable<CommonResponse<String>> logout();

    /**
     * Sends a RegisterRequest as the body for the changePassword path.
     */
    @POST("api/user/app/changePassword")
    Observable<CommonResponse<String>> forgetPassword(@Body RegisterRequest registerRequest);

    @POST("api/common/app/load/code")
    Observable<CommonResponse<String>> sendCode(@Body SendCodeRequest sendCodeRequest);

    @GET("api/user/app/mine/info")
    Observable<CommonResponse<UserInfoResponse.DataBean.UserBean>> getUserInfo();

    @Multipart
    @POST("api/user/app/update/avatar")
    Observable<CommonResponse<String>> updateAvatar(@Part MultipartBody.Part file);

    @Multipart
    @POST("api/common/app/upload")
    Observable<FilesResponse> updateFile(@Part MultipartBody.Part file);

    @POST("api/device/app/delete")
    Observable<CommonResponse<String>> deleteDevice(@Body IdsRequest idsRequest);

    /**
     * Unlike the other deletes, the body is a map serialized as a JSON object whose key maps to a
     * list of ids, and the caller picks the key.
     */
    @POST("api/wallPaper/app/delete")
    Observable<CommonResponse<String>> deleteWallpaper(@Body Map<String, List<String>> ids);

    /**
     * The reply is parsed as LanguageResponse, so callers read the result through that type.
     */
    @POST("api/aiGallery/app/delete")
    Observable<LanguageResponse> onGalleryDelete(@Body IdsRequest idsRequest);

    @GET("api/wallPaper/app/detail")
    Observable<CommonResponse<WallpaperCardResponse.DataBean.ListBean>> getWallpaperDetail(@Query("id") String id);

    @GET("api/card/app/detail")
    Observable<CommonResponse<WallpaperCardResponse.DataBean.ListBean>> getCardDetail(@Query("id") String id);

    @Multipart
    @POST("api/meeting/app/add")
    Observable<CommonResponse<String>> createMeeting(@Part MultipartBody.Part file);

    @POST("api/report/app/add")
    Observable<CommonResponse<String>> createReport(@Body ContentRequest contentRequest);

    /**
     * Each element of the list is sent as its own part, so several files can go in one request.
     */
    @Multipart
    @POST("api/wallPaper/app/add")
    Observable<CommonResponse<String>> addWallpaper(@Part List<MultipartBody.Part> file);

    @Multipart
    @POST("api/card/app/add")
    Observable<CommonResponse<String>> addCard(@Part List<MultipartBody.Part> file);

    @POST("api/user/app/bind/phone")
    Observable<CommonResponse<String>> bindPhone(@Body BindRequest bindRequest);

    @POST("api/user/app/bind/email")
    Observable<CommonResponse<String>> bindEmail(@Body BindRequest bindRequest);

    @POST("api/device/app/update")
    Observable<CommonResponse<String>> updateDevice(@Body DeviceRequest deviceRequest);

    /**
     * The body is a free-form map, so the caller sets the field names; the answer is a boolean
     * inside CommonResponse.
     */
    @POST("api/device/app/check")
    Observable<CommonResponse<Boolean>> queryDeviceActivate(@Body Map<String, String> param);

    @POST("api/device/app/add")
    Observable<CommonResponse<String>> addDevice(@Body DeviceRequest deviceRequest);

    @POST("api/user/app/update")
    Observable<CommonResponse<String>> updateUser(@Body AccountEntity accountBean);

    /**
     * type selects which language list is returned.
     */
    @GET("api/translateLanguage/app/dicData")
    Observable<LanguageResponse> onGetLanguage(@Query("type") String type);

    @POST("api/agent/app/chat/deepSeek")
    @Streaming
    Observable<ResponseBody> onDeepSeek(@Body ContentRequest request);

    @POST("api/agent/app/textToVoice/stream")
    Observable<ResponseBody> onTextStreamToVoice(@Body Map<String, String> param);

    @POST("api/agent/app/chat")
    @Streaming
    Observable<ResponseBody> onAIChat(@Body ContentRequest request);

    @POST("api/agent/app/textToImage")
    Observable<AIResponse> onAITextToImage(@Body ContentRequest request);

    /**
     * fromLang and toLang go as named text parts, while the voice part takes its name from the
     * MultipartBody.Part, like the other bare parts.
     */
    @Multipart
    @POST("api/agent/app/voiceTranslate")
    Observable<VoiceResponse> onTVoice(@Part(value = "fromLang") RequestBody fromLang,@Part(value = "toLang") RequestBody toLang,@Part() MultipartBody.Part voice );

    /**
     * The translated text arrives as the string payload of CommonResponse.
     */
    @POST("api/agent/app/textTranslate")
    Observable<CommonResponse<String>> onTextTranslate(@Body TranslationRequest request);
}
