/*
 * Wraps the account-related server calls (register, login, logout, password reset, verification
 * codes, binding, profile, avatar and feedback) and keeps a local copy of the signed-in account.
 * Most methods encrypt the account identifier (and password, where one is sent) with AESUtils,
 * send the request through apiService composed with NetworkApi.applySchedulers and a BaseObserver,
 * and pass the result code, message and payload to an optional OnDataResultListener, or the error
 * text to onError. Register and login, on a zero errNo, store the token in SPUtil under "token",
 * decrypt the returned phone and email, and insert an AccountEntity that getLocalUser reads back.
 * getUser refreshes that stored account and announces it through a sticky EventBus event instead
 * of a listener.
 */
package com.pelratec.earphone.model.repository;

import android.text.TextUtils;

import com.pelratec.earphone.http.BaseObserver;
import com.pelratec.earphone.http.FileUploadUtils;
import com.pelratec.earphone.http.NetworkApi;
import com.pelratec.earphone.model.OnDataResultListener;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.AccountEntity;
import com.pelratec.earphone.model.request.BindRequest;
import com.pelratec.earphone.model.request.ContentRequest;
import com.pelratec.earphone.model.request.LoginRequest;
import com.pelratec.earphone.model.request.RegisterRequest;
import com.pelratec.earphone.model.request.SendCodeRequest;
import com.pelratec.earphone.model.response.CommonResponse;
import com.pelratec.earphone.model.response.UserInfoResponse;
import com.pelratec.earphone.utils.AESUtils;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.SPUtil;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 账号仓库
 */
public class OARepository extends CommonRepository {

    /**
     * 获取本地用户信息（最后一条记录）
     */
    public AccountEntity getLocalUser() {
        // Loads every stored account and returns the last element of the list the DAO gives back,
        // or null when the table is empty, so callers must null-check the result.
        List<AccountEntity> accountList = BaseDatabase.getInstance(mContext).accountDao().getAllAccount();
        if (!accountList.isEmpty()) {
            return accountList.get(accountList.size() - 1);
        }
        return null;
    }

    /**
     * 注册
     */
    public void register(String areaCode,String account,String code,String psd,OnDataResultListener listener){
        try {
            // The account and password are encrypted before the request is built, so the
            // RegisterRequest carries only the encrypted forms, while areaCode and code go as
            // given.
            account= AESUtils.encrypt(account);
            psd=AESUtils.encrypt(psd);
            apiService.register(new RegisterRequest(areaCode,account,code,psd)).compose(NetworkApi.applySchedulers(new BaseObserver<UserInfoResponse>() {
                @Override
                public void onSuccess(UserInfoResponse userInfoResponse) {
                    ALog.d("register result: " + userInfoResponse.getErrNo());
                    if(listener == null) return;
                    //注册成功需要存储token 并存入数据库
                    if(userInfoResponse.getErrNo() == 0){
                        UserInfoResponse.DataBean data = userInfoResponse.getData();
                        UserInfoResponse.DataBean.UserBean user = data.getUser();
                        // The token is written before the decrypt step, so it is already stored
                        // even if the decryption or the insert below throws.
                        SPUtil.getInstance(mContext).putString("token",data.getToken());
                        try {
                            String phone = user.getPhone();
                            String email = user.getEmail();
                            // TextUtils.isEmpty is true for both null and "", so a missing phone
                            // or email is not decrypted and is stored in the entity exactly as
                            // received.
                            if (!TextUtils.isEmpty(phone)){
                                phone=AESUtils.decrypt(phone);
                                user.setPhone(phone);
                            }
                            if (!TextUtils.isEmpty(email)){
                                email=AESUtils.decrypt(email);
                                user.setEmail(email);
                            }
                            // The entity is built from the local phone and email variables, which
                            // hold the decrypted values whenever decryption ran.
                            AccountEntity account=new AccountEntity(user.getId(),user.getAvatar(),user.getNickName(),phone,email,user.getAreaCode());
                            BaseDatabase.getInstance(mContext).accountDao().insertAccount(account);
                        } catch (Exception e) {
                            // A decryption or insert failure is rethrown unchecked from inside the
                            // callback, before listener.onDataResult is reached, so the listener
                            // gets no result in that case.
                            throw new RuntimeException(e);
                        }
                    }
                    // The listener receives the whole response object as its payload, not just the
                    // user data.
                    listener.onDataResult(userInfoResponse.getErrNo(), userInfoResponse.getErrMsg(), userInfoResponse);
                }

                @Override
                public void onFailure(Throwable e) {
                    ALog.e("register Error: " + e.toString());
                    if(listener == null) return;
                    listener.onError(e.toString());
                }
            }));
        } catch (Exception e) {
            // An encryption failure surfaces synchronously to the caller of register, before any
            // request is sent.
            throw new RuntimeException(e);
        }
    }

    /**
     * 退出登录
     */
    public void logout(OnDataResultListener listener){
        // Only the server call is made; the stored token and account rows are left untouched by
        // this method.
        apiService.logout().compose(NetworkApi.applySchedulers(new BaseObserver<CommonResponse<String>>() {
            @Override
            public void onSuccess(CommonResponse<String> commonResponse) {
                // Logs the full response serialized with the shared mGson before the listener
                // check, so it is logged even without a listener.
                ALog.d(mGson.toJson(commonResponse));
                if(listener == null) return;
                listener.onDataResult(commonResponse.getCode(),commonResponse.getMsg(),commonResponse);
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("logout Error: " + e.toString());
                if(listener == null) return;
                listener.onError(e.toString());
            }
        }));
    }
    /**
     * 重置密码
     */
    public void forget(String areaCode,String account,String code,String psd,OnDataResultListener listener){
        try {
            // Uses the same encryption as register and reuses RegisterRequest with the same
            // argument order: areaCode, encrypted account, code, encrypted password.
            account= AESUtils.encrypt(account);
            psd=AESUtils.encrypt(psd);
            // Success and message come from getCode and getMsg of CommonResponse, not from errNo
            // and errMsg as in register and login.
            apiService.forgetPassword(new RegisterRequest(areaCode,account,code,psd)).compose(NetworkApi.applySchedulers(new BaseObserver<CommonResponse<?>>() {
                @Override
                public void onSuccess(CommonResponse<?> commonResponse) {
                    if(listener == null) return;
                    listener.onDataResult(commonResponse.getCode(),commonResponse.getMsg(),commonResponse);
                }

                @Override
                public void onFailure(Throwable e) {
                    ALog.e("forget Error: " + e.toString());
                    if(listener == null) return;
                    listener.onError(e.toString());
                }
            }));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 发送验证码
     */
    public void sendCode(String areaCode,String account,OnDataResultListener listener){
        try {
            account= AESUtils.encrypt(account);
            // Only the account is encrypted here; areaCode is sent as given.
            apiService.sendCode(new SendCodeRequest(areaCode,account)).compose(NetworkApi.applySchedulers(new BaseObserver<CommonResponse<String>>() {
                @Override
                public void onSuccess(CommonResponse<String> commonResponse) {
                    if(listener == null) return;
                    // Unlike the other methods, the listener gets just the data string as its
                    // payload rather than the whole response.
                    listener.onDataResult(commonResponse.getCode(),commonResponse.getMsg(),commonResponse.getData());
                }

                @Override
                public void onFailure(Throwable e) {
                    ALog.e("sendCode Error: " + e.toString());
                    if(listener == null) return;
                    listener.onError(e.toString());
                }
            }));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 登录账号
     */
    public void login(String areaCode,String account,String psd,OnDataResultListener listener){
        try {
            // Same encryption and success handling as register: a zero errNo stores the token and
            // the decrypted account locally before the listener is told.
            account= AESUtils.encrypt(account);
            psd=AESUtils.encrypt(psd);
            apiService.login(new LoginRequest(areaCode,account,psd)).compose(NetworkApi.applySchedulers(new BaseObserver<UserInfoResponse>() {
                @Override
                public void onSuccess(UserInfoResponse userInfoResponse) {
                    ALog.d("login result: " + userInfoResponse.getErrNo());
                    if(listener == null) return;
                    //登录成功需要存储token 并存入数据库
                    if(userInfoResponse.getErrNo() == 0){
                        UserInfoResponse.DataBean data = userInfoResponse.getData();
                        UserInfoResponse.DataBean.UserBean user = data.getUser();
                        SPUtil.getInstance(mContext).putString("token",data.getToken());
                        try {
                            String phone = user.getPhone();
                            String email = user.getEmail();
                            if (!TextUtils.isEmpty(phone)){
                                phone=AESUtils.decrypt(phone);
                                user.setPhone(phone);
                            }
                            if (!TextUtils.isEmpty(email)){
                                email=AESUtils.decrypt(email);
                                user.setEmail(email);
                            }
                            AccountEntity account=new AccountEntity(user.getId(),user.getAvatar(),user.getNickName(),phone,email,user.getAreaCode());
                            BaseDatabase.getInstance(mContext).accountDao().insertAccount(account);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                    listener.onDataResult(userInfoResponse.getErrNo(), userInfoResponse.getErrMsg(), userInfoResponse);
                }

                @Override
                public void onFailure(Throwable e) {
                    ALog.e("login Error: " + e.toString());
                    if(listener == null) return;
                    listener.onError(e.toString());
                }
            }));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 绑定手机号
     */
    public void bindPhone(String areaCode,String account,String code,OnDataResultListener listener){
        try {
            // The encrypted phone goes in the second BindRequest slot with "" in the third;
            // bindEmail uses the opposite slots.
            account= AESUtils.encrypt(account);
            BindRequest request=new BindRequest(areaCode,account,"",code);
            apiService.bindPhone(request).compose(NetworkApi.applySchedulers(new BaseObserver<CommonResponse<String>>() {
                @Override
                public void onSuccess(CommonResponse<String> commonResponse) {
                    ALog.d(mGson.toJson(commonResponse));
                    if(listener == null) return;
                    listener.onDataResult(commonResponse.getCode(), commonResponse.getMsg(), commonResponse);
                }

                @Override
                public void onFailure(Throwable e) {
                    ALog.e("bindPhone Error: " + e.toString());
                    if(listener == null) return;
                    listener.onError(e.toString());
                }
            }));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 绑定邮箱
     */
    public void bindEmail(String areaCode,String account,String code,OnDataResultListener listener){
        try {
            account= AESUtils.encrypt(account);
            // The encrypted email goes in the third slot and the second is "", mirroring
            // bindPhone.
            BindRequest request=new BindRequest(areaCode,"",account,code);
            apiService.bindEmail(request).compose(NetworkApi.applySchedulers(new BaseObserver<CommonResponse<String>>() {
                @Override
                public void onSuccess(CommonResponse<String> commonResponse) {
                    ALog.d(mGson.toJson(commonResponse));
                    if(listener == null) return;
                    listener.onDataResult(commonResponse.getCode(), commonResponse.getMsg(), commonResponse);
                }

                @Override
                public void onFailure(Throwable e) {
                    ALog.e("bindEmail Error: " + e.toString());
                    if(listener == null) return;
                    listener.onError(e.toString());
                }
            }));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取用户信息
     */
    public void getUser(){
        // Takes no listener: the only outward signal is the EventBus post on success, and failures
        // are just logged.
        apiService.getUserInfo().compose(NetworkApi.applySchedulers(new BaseObserver<CommonResponse<UserInfoResponse.DataBean.UserBean>>() {
            @Override
            public void onSuccess(CommonResponse<UserInfoResponse.DataBean.UserBean> userInfoResponse) {
                // A code of 0 is the only case that touches the database or posts the event; other
                // codes are dropped silently.
                if(userInfoResponse.getCode() == 0){
                    UserInfoResponse.DataBean.UserBean user = userInfoResponse.getData();
                    try {
                        String phone = user.getPhone();
                        String email = user.getEmail();
                        if (!TextUtils.isEmpty(phone)) {
                            phone = AESUtils.decrypt(phone);
                            user.setEmail(phone);
                        }
                        if (!TextUtils.isEmpty(email)) {
                            email = AESUtils.decrypt(email);
                            user.setEmail(email);
                        }
                        // Inserts a new row built from the server's user; getLocalUser then
                        // returns whichever row comes last in the DAO's list.
                        AccountEntity account = new AccountEntity(user.getId(), user.getAvatar(), user.getNickName(), phone, email,user.getAreaCode());
                        BaseDatabase.getInstance(mContext).accountDao().insertAccount(account);
                        // A sticky post keeps this String as the last event of its type, so
                        // subscribers that register later still receive it; subscribers must
                        // listen for String events.
                        EventBus.getDefault().postSticky("更新用户信息");
                    } catch (Exception e) {
                        // As in login, a decryption or insert failure is rethrown from the
                        // callback, and no event is posted.
                        throw new RuntimeException(e);
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // Failures are logged and otherwise ignored, because there is no listener to
                // inform.
                ALog.e("getUser Error: " + e.toString());
            }
        }));
    }

    /**
     * 更新用户信息
     */
    public void updateUser(AccountEntity account,OnDataResultListener listener){
        // The entity is sent as given, with no encryption of its fields and no local database
        // write; the caller decides whether to update the stored account.
        apiService.updateUser(account).compose(NetworkApi.applySchedulers(new BaseObserver<CommonResponse<String>>() {
            @Override
            public void onSuccess(CommonResponse<String> commonResponse) {
                if(listener == null) return;
                listener.onDataResult(commonResponse.getCode(),commonResponse.getMsg(),commonResponse);
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("updateUser Error: " + e.toString());
                if(listener == null) return;
                listener.onError(e.toString());
            }
        }));
    }

    /**
     * 更新头像
     */
    public void updateAvatar(File file,OnDataResultListener listener){
        // The file is wrapped as a multipart part named "file" by FileUploadUtils before upload.
        apiService.updateAvatar(FileUploadUtils.prepareFilePart("file",file)).compose(NetworkApi.applySchedulers(new BaseObserver<CommonResponse<String>>() {
            @Override
            public void onSuccess(CommonResponse<String> commonResponse) {
                if(listener == null) return;
                listener.onDataResult(commonResponse.getCode(),commonResponse.getMsg(),commonResponse);
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("updateAvatar Error: " + e.toString());
                if(listener == null) return;
                listener.onError(e.toString());
            }
        }));
    }

    /**
     * 创建反馈
     */
    public void createReport(String content,OnDataResultListener listener){
        // The feedback text is wrapped in a ContentRequest and sent as given.
        apiService.createReport(new ContentRequest(content)).compose(NetworkApi.applySchedulers(new BaseObserver<CommonResponse<String>>() {
            @Override
            public void onSuccess(CommonResponse<String> commonResponse) {
                if(listener == null) return;
                listener.onDataResult(commonResponse.getCode(),commonResponse.getMsg(),commonResponse);
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("createReport Error: " + e.toString());
                if(listener == null) return;
                listener.onError(e.toString());
            }
        }));
    }
}
