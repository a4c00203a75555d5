/*
 * Shows the profile tab. On init it reads the stored login flag and the local account to fill in
 * the avatar, display name and user id, and it asks the repository for app info, whose reply
 * through onDataResult sets the version label and the data the update button uses. Clicks open
 * sub-screens, an avatar source picker or a nickname dialog, and the profile actions are refused
 * in visitor mode. An avatar is taken by camera or gallery after a permission check, then cropped,
 * compressed and uploaded, and a successful edit makes the repository fetch the user again. A
 * String message on the EventBus re-runs initData, so the registration in initView is paired with
 * unregistering in onDestroy.
 */
package com.pelratec.earphone.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.TitleBarFragment;
import com.pelratec.earphone.http.glide.GlideRoundImageView;
import com.pelratec.earphone.manager.ActivityManager;
import com.pelratec.earphone.manager.AppUpdateManager;
import com.pelratec.earphone.model.entity.AccountEntity;
import com.pelratec.earphone.model.entity.AppUpdateInfo;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.model.response.AppInfoResponse;
import com.pelratec.earphone.model.response.CommonResponse;
import com.pelratec.earphone.other.AppConfig;
import com.pelratec.earphone.ui.activity.MainActivity;
import com.pelratec.earphone.ui.activity.MineAboutActivity;
import com.pelratec.earphone.ui.activity.MineAccountSafeActivity;
import com.pelratec.earphone.ui.activity.MineConnectActivity;
import com.pelratec.earphone.ui.activity.MineLanguageSettingActivity;
import com.pelratec.earphone.ui.activity.OALoginActivity;
import com.pelratec.earphone.ui.dialog.DialogBottomPhotoGallery;
import com.pelratec.earphone.ui.dialog.DialogMiddleInput;
import com.pelratec.earphone.ui.dialog.DialogMiddleTips;
import com.pelratec.earphone.utils.PermissionUtil;
import com.pelratec.earphone.utils.SPUtil;
import com.pelratec.earphone.utils.image.ImageUtil;
import com.pelratec.earphone.views.TopSnackbarFactory;
import com.pelratec.widget.layout.SettingBar;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MineFragment extends TitleBarFragment<MainActivity> {

    private ImageView mIvAvatar;
    private TextView mTvNickname, mTvUerId;
    private SettingBar mSbAccountSafe, mSbLanguageSetting,mSbDialogAuto,mSbConnectMe,mSbAboutMe,mSbAppVersion,mSbToLogin;

    /**
     * Request codes that tell camera and gallery results apart in onActivityResult; they are only
     * checked after the update manager declines the result.
     */
    private static final int REQ_CAMERA = 1001;
    private static final int REQ_GALLERY = 1002;
    /**
     * Set in startCamera before the capture intent is sent and read back when REQ_CAMERA returns,
     * because the camera case takes its image from this uri rather than from the result intent.
     */
    private Uri cameraImageUri;
    /**
     * Refreshed on every initData from the is_login preference; false means visitor mode, where
     * avatar, nickname and account-safety clicks only show a toast.
     */
    private boolean isLogin;

    private AppUpdateManager mAppUpdateManager;
    /**
     * Null until an app-info reply arrives; while it is null the version button passes a null info
     * to startUpdate.
     */
    private AppInfoResponse.DataBean appInfoResponse;

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    protected void initView() {
        // Registration happens once per view creation and is undone in onDestroy, so
        // onMessageEvent can call back into this fragment until then.
        EventBus.getDefault().register(this);
        mAppUpdateManager=new AppUpdateManager(this);

        mIvAvatar=findViewById(R.id.iv_avatar);
        mTvNickname=findViewById(R.id.tv_nickname);
        mTvUerId=findViewById(R.id.tv_uerId);
        mSbAccountSafe=findViewById(R.id.sb_account_safe);
        mSbLanguageSetting=findViewById(R.id.sb_language_setting);
        mSbDialogAuto=findViewById(R.id.sb_dialog_auto);
        mSbConnectMe=findViewById(R.id.sb_connect_me);
        mSbAboutMe=findViewById(R.id.sb_about_me);
        mSbAppVersion=findViewById(R.id.sb_app_version);
        mSbToLogin=findViewById(R.id.sb_to_login);
        // All these views route to onClick, which compares the clicked view against each field.
        setOnClickListener(mIvAvatar,mTvNickname,mSbAccountSafe,mSbLanguageSetting,mSbDialogAuto,mSbConnectMe,mSbAboutMe,mSbAppVersion,mSbToLogin);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The checks are separate ifs rather than else-if, but a view equals at most one field, so
        // only one branch acts per click.
        if(view == mIvAvatar){
            if(!isLogin){
                toast(getString(R.string.app_device_visitor_mode));
                return;
            }
            new DialogBottomPhotoGallery.Builder(getAttachActivity()).setOnPhotoGalleryListener(new DialogBottomPhotoGallery.OnPhotoGalleryListener() {
                @Override
                public void onTakePhoto() {
                    toTakePhoto();
                }


                @Override
                public void onTakeGallery() {
                    toTakeGallery();
                }
            }).show();

        }

        if(view == mTvNickname){
            if(!isLogin){
                toast(getString(R.string.app_device_visitor_mode));
                return;
            }
            new DialogMiddleInput.Builder(getAttachActivity()).setTitle(getString(R.string.app_mine_modified_nickname)).setOnInputResultListener(new DialogMiddleInput.OnInputResultListener() {
                @Override
                public void onInputResult(String content, DialogMiddleInput.Builder build) {
                    // An empty entry keeps the dialog open with a toast, so the user can retry
                    // without reopening it.
                    if(TextUtils.isEmpty(content)){
                        toast(R.string.app_ai_content_not_empty);
                        return;
                    }
                    // Only the new nickname is sent, with this fragment passed as the result
                    // listener; the dialog is dismissed as soon as the request is issued, not when
                    // the reply comes.
                    AccountEntity accountEntity=new AccountEntity(content);
                    CommonRepository.mOARepository.updateUser(accountEntity,MineFragment.this);
                    build.dismiss();
                }
            }).show();
        }

        if(view==mSbAccountSafe){
            if(!isLogin){
                toast(getString(R.string.app_device_visitor_mode));
                return;
            }
            toClass(MineAccountSafeActivity.class);
        }

        if(view == mSbLanguageSetting){
            toClass(MineLanguageSettingActivity.class);
        }
        if(view == mSbConnectMe){
            toClass(MineConnectActivity.class);
        }
        if(view ==mSbAboutMe){
            toClass(MineAboutActivity.class);
        }
        if(view ==mSbAppVersion){
            // The version button needs the update manager created in initView;
            // confirmUpdateDownload decides between a prompt and a direct update.
            if (mAppUpdateManager != null){
                confirmUpdateDownload();
            }
        }
        if (view==mSbToLogin){
            // Login is started before finishAllActivities is called, so a screen is already
            // launched when the current ones close.
            toClass(OALoginActivity.class);
            ActivityManager.getInstance().finishAllActivities();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String eventMessage) {
        // Only this exact string triggers a refresh, and any other String posted on the bus is
        // ignored. The handler runs on the main thread because initData touches views.
        if ("更新用户信息".equals(eventMessage)) {
            initData();
        }
    }


    @Override
    protected void initData() {
        // The installed version name is shown first; onDataResult may replace it with a
        // new-version label once app info arrives.
        mSbAppVersion.setRightText(AppConfig.getVersionName());
        // App info is requested on every refresh, including for visitors, because this call comes
        // before the login check returns.
        CommonRepository.getInstance().onGetAppInfo(MineFragment.this);
        isLogin=SPUtil.getInstance(getAttachActivity()).getBoolean("is_login");
        if (!isLogin){
            mTvUerId.setText(String.format(getString( R.string.app_mine_user_id), "------"));
            mSbToLogin.setVisibility(View.VISIBLE);
            return;
        }

        // A logged-in flag without a stored user leaves the views unchanged.
        AccountEntity accountEntity = CommonRepository.mOARepository.getLocalUser();
        if (accountEntity == null) {
            return;
        }

        // With no avatar url the logo resource is shown, with the same corner radius of 8 as the
        // remote image.
        if (TextUtils.isEmpty(accountEntity.getAvatar())){
            GlideRoundImageView.imageRoundResId(getAttachActivity(),mIvAvatar,R.mipmap.ic_logo1,8);
        }else {
            GlideRoundImageView.imageRoundUrl(getAttachActivity(),mIvAvatar,accountEntity.getAvatar(),8);
        }

        // The display name falls back from nickname to phone to email, each after a fixed prefix.
        // For example, no nickname and phone 5551234 gives the prefix followed by 5551234, and
        // with none of them set only the prefix shows.
        String accountName="";
        if (!TextUtils.isEmpty(accountEntity.getNickname())) {
            accountName=accountEntity.getNickname();
        }else if (!TextUtils.isEmpty(accountEntity.getPhone())){
            accountName="Hovita_"+accountEntity.getPhone();
        }else if (!TextUtils.isEmpty(accountEntity.getEmail())){
            accountName="Hovita_"+accountEntity.getEmail();
        }else {
            accountName="Hovita_";
        }
        mTvNickname.setText(accountName);
        mTvUerId.setText(String.format(getString( R.string.app_mine_user_id), accountEntity.getAccountId()));
    }

    /**
     * 打开相机
     */
    private void toTakePhoto(){
        permission(1);
    }
    /**
     * 打开相册
     */
    private void toTakeGallery(){
        permission(2);
    }

    /**
     * Shared gate for both avatar sources: type 1 opens the camera, type 2 the picker, and any
     * other value does nothing.
     */
    public void permission(int type){
        // 获取相机权限、存储权限
        IPermission[] permissionList = new IPermission[]{
                PermissionLists.getCameraPermission(),
                PermissionLists.getManageExternalStoragePermission(),
        };
        // Both the camera and the manage-external-storage permission must already be granted to
        // skip the request flow.
        if(XXPermissions.isGrantedPermissions(getAttachActivity(),permissionList)){
            if(type == 1){
                startCamera();
            }
            if(type == 2){
                choiceFromAlbum();
            }
        }else{

            String title = getString(R.string.permission_title);
            String desc = getString(R.string.permission_desc_photo);
            // The snackbar explains the request while the system dialog is up, and it is dismissed
            // once access is granted.
            Snackbar snackbar = TopSnackbarFactory.create(getAttachActivity(), title, desc);
            snackbar.show();

            PermissionUtil.getInstance().requestMediaPermission(getAttachActivity(),new PermissionUtil.OnPermissionResult(){
                @Override
                public void onPermissionResult(boolean isSuccess) {
                    if(isSuccess){
                        snackbar.dismiss();
                        if(type == 1){
                            startCamera();
                        }
                        if(type == 2){
                            choiceFromAlbum();
                        }
                    }else{
                        // On refusal the user is sent to the permission settings page, and no
                        // capture or pick starts.
                        XXPermissions.startPermissionActivity(getAttachActivity());
                    }
                }
            });
        }
    }

    private void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The millisecond timestamp gives each capture its own file in the app's external cache
        // directory.
        File outputImage = new File(getAttachActivity().getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
        // The authority must match the one a FileProvider is declared with, otherwise
        // getUriForFile throws IllegalArgumentException.
        cameraImageUri = FileProvider.getUriForFile(
                getAttachActivity(),
                getAttachActivity().getPackageName() + ".fileProvider",
                outputImage
        );

        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        // Grants the camera app access to the content uri it must write into.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(intent, REQ_CAMERA);
    }

    private void choiceFromAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQ_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results go to the update manager first; if it reports the request code as its own,
        // avatar handling is skipped.
        if (mAppUpdateManager != null && mAppUpdateManager.onActivityResult(requestCode)) {
            return;
        }

        // Cancelled results are ignored. The camera uri comes from the stored field, and the
        // gallery uri comes from the returned intent when there is one.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            if (requestCode == REQ_CAMERA) {
                uri = cameraImageUri;
            } else if (requestCode == REQ_GALLERY && data != null) {
                uri = data.getData();
            }

            if (uri != null) {
                Bitmap bitmap = ImageUtil.decodeBitmapFromUri(getAttachActivity(), uri);
                if (bitmap != null) {
                    //相机拍摄的保存
                    if (requestCode == REQ_CAMERA) {
                        // Only camera shots are saved to the gallery, under a timestamp name,
                        // before cropping; picked images already exist there.
                        String imageName = System.currentTimeMillis() + "";
                        ImageUtil.saveImageToGallery(getAttachActivity(), bitmap, imageName);
                    }
                    //进行裁剪 和 压缩
                    Bitmap croppedBitmap = ImageUtil.centerCrop(bitmap, 1, 1);
                    if (croppedBitmap != null) {
                        File targetImage = ImageUtil.compressBitmapToTargetSize(getAttachActivity(), croppedBitmap, 500);
                        if (targetImage != null) {
                            //上传接口
                            CommonRepository.mOARepository.updateAvatar(targetImage,MineFragment.this);
                            croppedBitmap.recycle();
                            bitmap.recycle();
                        }
                    }
                }
            }
        }
    }

    /**
     * Without app info the manager is started with null. With a newer server version the user must
     * confirm in a dialog, and otherwise the update starts directly with the known info.
     */
    private void confirmUpdateDownload() {
        AppUpdateInfo appUpdateInfo = buildAppUpdateInfo();
        if (appUpdateInfo == null) {
            if (mAppUpdateManager != null) {
                mAppUpdateManager.startUpdate(null);
            }
            return;
        }
        // For example, installed code 5 and server code 7 show the dialog, while installed 7 and
        // server 7 skip it and go straight to startUpdate.
        if (AppConfig.getVersionCode() < appUpdateInfo.getVersionCode()) {
            new DialogMiddleTips.Builder(getAttachActivity())
                    .setTitle(getString(R.string.app_update_dialog_title))
                    .setMessage(getString(R.string.app_update_dialog_message))
                    .setOnSureListener(new DialogMiddleTips.OnSureListener() {
                        @Override
                        public void onSure() {
                            if (mAppUpdateManager != null) {
                                mAppUpdateManager.startUpdate(appUpdateInfo);
                            }
                        }
                    })
                    .show();
            return;
        }
        if (mAppUpdateManager != null) {
            mAppUpdateManager.startUpdate(appUpdateInfo);
        }
    }

    /**
     * Returns null until onDataResult has stored app info; otherwise it copies the url, MD5 and
     * version code into a new AppUpdateInfo.
     */
    private AppUpdateInfo buildAppUpdateInfo() {
        if (appInfoResponse == null) {
            return null;
        }
        return new AppUpdateInfo(
                appInfoResponse.getUrl(),
                appInfoResponse.getMD5(),
                appInfoResponse.getVersionCode()
        );
    }

    @Override
    public void onDataResult(int code, String msg, Object object) {
        super.onDataResult(code, msg, object);
        if (code == 0 & object instanceof CommonResponse) {
            // 修改头像/昵称后刷新用户信息
            CommonRepository.mOARepository.getUser();
        }
        // App info is kept for the version button. The label switches to the new-version text only
        // when the server code is higher than the installed one, so an equal or lower code keeps
        // the version name set in initData.
        if(code == 0 && object instanceof AppInfoResponse.DataBean){
            appInfoResponse=(AppInfoResponse.DataBean) object;
            int versionCode=appInfoResponse.getVersionCode();
            if (AppConfig.getVersionCode() < versionCode){
                mSbAppVersion.setRightText(getString(R.string.app_update_has_new_version));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register call in initView so the bus holds no reference to the destroyed
        // fragment.
        EventBus.getDefault().unregister(this);
    }

}
