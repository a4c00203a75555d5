/*
 * Drives an in-app update from a Fragment. startUpdate checks the remote version code, URL and
 * MD5, asks for notification permission on Android 13 and above, and then streams the APK with
 * OkHttp into a per-version cache file while it updates a single progress notification. The
 * finished file must pass an MD5 check and a package-name and signing-certificate match against
 * the installed app before an install intent is launched through FileProvider. If installing
 * unknown apps is not yet allowed, the settings screen opens, and the host must forward its result
 * to onActivityResult so the install is retried. The download flag, pending file and current call
 * are shared between the main thread and OkHttp's callback thread, and each step re-fetches the
 * activity through a weak fragment reference, so a screen that has gone away ends the work
 * quietly.
 */
package com.pelratec.earphone.manager;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.model.entity.AppUpdateInfo;
import com.pelratec.earphone.other.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 应用更新管理器
 * <p>
 * 通过 OkHttp 下载 APK、MD5 校验、安装权限处理和系统通知刷新。
 */
public final class AppUpdateManager {

    /**
     * Used both when creating the channel and when building each notification; on Android 8 and
     * above, a notification posted to a channel that was never created is not shown.
     */
    private static final String APP_UPDATE_CHANNEL_ID = "app_update_channel";
    /**
     * A single fixed id, so each progress, success and failure notification replaces the previous
     * one instead of stacking, and cancelAppUpdateNotification removes whichever one is showing.
     */
    private static final int APP_UPDATE_NOTIFICATION_ID = 10010;
    /**
     * Request code for the unknown-sources settings screen; onActivityResult only reacts to this
     * value.
     */
    private static final int REQ_INSTALL_UNKNOWN_APP = 1003;

    /**
     * Shared by all instances. Only the connect timeout is bounded, because a read or write
     * timeout of 0 means OkHttp never times out, so a slow, large download is not cut off midway.
     */
    private static final OkHttpClient APP_UPDATE_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.SECONDS)
            .build();

    /**
     * Held weakly so a pending download does not keep the fragment alive; once it is cleared or
     * detached, getActivity returns null and most steps do nothing.
     */
    private final WeakReference<Fragment> mFragmentRef;

    /**
     * Set before the request is sent and cleared on success or in handleDownloadFailed; while it
     * is set, another startApkDownload call only shows a toast.
     */
    private boolean mIsDownloadingApk;
    /**
     * The file being downloaded. It is kept after a successful download so
     * retryInstallAfterPermissionGranted can install it when the user returns from settings, and
     * it is deleted on failure.
     */
    private File mPendingInstallApk;
    /**
     * Held so release can cancel the request in flight.
     */
    private Call mCurrentCall;

    public AppUpdateManager(@NonNull Fragment fragment) {
        mFragmentRef = new WeakReference<>(fragment);
    }

    /**
     * 开始应用更新流程
     */
    public void startUpdate(@Nullable AppUpdateInfo appUpdateInfo) {
        // The checks run in order and each ends with its own toast: missing info, version not
        // newer, empty URL, then empty MD5.
        AppActivity appActivity = getActivity();
        if (appActivity == null) {
            return;
        }
        if (appUpdateInfo == null) {
            appActivity.toast(appActivity.getString(R.string.app_update_info_loading_retry));
            return;
        }

        String appUrl = appUpdateInfo.getUrl();
        String appMd5 = appUpdateInfo.getMd5();
        int appVersionCode = appUpdateInfo.getVersionCode();
        // Only a strictly higher remote version code continues. For example, installed 12 and
        // remote 12 stops here as already latest, while remote 13 goes on.
        if (AppConfig.getVersionCode() >= appVersionCode) {
            appActivity.toast(appActivity.getString(R.string.app_update_already_latest));
            return;
        }
        if (TextUtils.isEmpty(appUrl)) {
            appActivity.toast(appActivity.getString(R.string.app_update_url_empty));
            return;
        }
        if (TextUtils.isEmpty(appMd5)) {
            appActivity.toast(appActivity.getString(R.string.app_update_md5_empty));
            return;
        }

        requestNotificationPermissionThenDownload(appUrl, appMd5, appVersionCode);
    }

    /**
     * 处理安装权限返回结果
     */
    public boolean onActivityResult(int requestCode) {
        // Returns true only for the install-permission request code, so the host can pass every
        // result through and handle its own codes when false comes back.
        if (requestCode != REQ_INSTALL_UNKNOWN_APP) {
            return false;
        }
        retryInstallAfterPermissionGranted();
        return true;
    }

    /**
     * 取消当前下载请求
     */
    public void release() {
        // Cancelling makes OkHttp deliver onFailure with a canceled call, which returns early, so
        // no failure notification or toast follows.
        Call currentCall = mCurrentCall;
        if (currentCall != null && !currentCall.isCanceled()) {
            currentCall.cancel();
        }
        mCurrentCall = null;
    }

    /**
     * 检查并申请通知权限
     */
    private void requestNotificationPermissionThenDownload(@NonNull String appUrl,
                                                           @NonNull String appMd5,
                                                           int appVersionCode) {
        AppActivity appActivity = getActivity();
        if (appActivity == null) {
            return;
        }

        // The runtime notification permission exists only from Android 13 (TIRAMISU); on older
        // versions no request is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(appActivity, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // The callback ignores the granted and denied lists, so the download starts
                // whether or not the user allows notifications; without permission, the progress
                // notifications are simply not shown.
                XXPermissions.with(appActivity)
                        .permission(PermissionLists.getPostNotificationsPermission())
                        .request((grantedList, deniedList) -> startApkDownload(appUrl, appMd5, appVersionCode));
                return;
            }
        }

        startApkDownload(appUrl, appMd5, appVersionCode);
    }

    /**
     * 下载并校验更新 APK
     */
    private void startApkDownload(@NonNull String appUrl,
                                  @NonNull String appMd5,
                                  int appVersionCode) {
        AppActivity appActivity = getActivity();
        if (appActivity == null) {
            return;
        }
        // Blocks a second concurrent download into the same file.
        if (mIsDownloadingApk) {
            appActivity.toast(appActivity.getString(R.string.app_update_downloading));
            return;
        }

        // The path is built from the version code; for example, version 42 gives
        // hoth_update_v42.apk in the cache directory.
        File targetApkFile = getApkDownloadFile(appVersionCode);
        File targetDirectory = targetApkFile.getParentFile();
        if (targetDirectory != null && !targetDirectory.exists() && !targetDirectory.mkdirs()) {
            appActivity.toast(appActivity.getString(R.string.app_update_create_dir_failed));
            return;
        }
        // Any leftover file for this version is removed before writing; if it cannot be deleted,
        // the download is abandoned.
        if (targetApkFile.exists() && !targetApkFile.delete()) {
            appActivity.toast(appActivity.getString(R.string.app_update_delete_old_failed));
            return;
        }

        // The flag and pending file are set before enqueueing, so a repeat tap during the request
        // is rejected and failure cleanup knows which file to delete.
        mIsDownloadingApk = true;
        mPendingInstallApk = targetApkFile;
        // The channel must exist before the first notification is posted; creating an existing
        // channel again only refreshes its name and description.
        createAppUpdateNotificationChannel();
        // Shows an indeterminate bar until byte counts with a known total length arrive.
        showDownloadNotification(0, true,
                appActivity.getString(R.string.app_update_notification_downloading_new_version));

        Request request = new Request.Builder()
                .url(appUrl)
                .get()
                .build();

        // enqueue runs the callback on an OkHttp worker thread, so the callback re-fetches the
        // activity at each step and hands install work to the main thread through runOnMainThread.
        mCurrentCall = APP_UPDATE_CLIENT.newCall(request);
        mCurrentCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A call canceled by release ends here with no message.
                if (call.isCanceled()) {
                    return;
                }
                AppActivity callActivity = getActivity();
                if (callActivity != null) {
                    handleDownloadFailed(callActivity.getString(R.string.app_update_download_failed_network));
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // try-with-resources closes the response and its body on every exit path,
                // including the early returns below.
                try (Response finalResponse = response) {
                    // A non-2xx status code counts as a service failure.
                    if (!finalResponse.isSuccessful()) {
                        AppActivity callActivity = getActivity();
                        if (callActivity != null) {
                            handleDownloadFailed(callActivity.getString(R.string.app_update_download_failed_service));
                        }
                        return;
                    }

                    ResponseBody responseBody = finalResponse.body();
                    if (responseBody == null) {
                        AppActivity callActivity = getActivity();
                        if (callActivity != null) {
                            handleDownloadFailed(callActivity.getString(R.string.app_update_download_failed_stream));
                        }
                        return;
                    }

                    // Streams to disk in 8 KB chunks instead of holding the whole APK in memory.
                    try (InputStream inputStream = responseBody.byteStream();
                         FileOutputStream outputStream = new FileOutputStream(targetApkFile)) {
                        byte[] buffer = new byte[8192];
                        int readLength;
                        long totalReadLength = 0L;
                        // contentLength is -1 when the server sends no length; no progress updates
                        // are then posted, and the bar stays indeterminate until the success
                        // notification.
                        long contentLength = responseBody.contentLength();
                        int lastProgress = -1;

                        while ((readLength = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, readLength);
                            totalReadLength += readLength;

                            if (contentLength > 0) {
                                // Whole percent, with long arithmetic that multiplies before
                                // dividing so small ratios are not truncated to 0. For example,
                                // 4,194,304 of 8,388,608 bytes gives 50.
                                int currentProgress = (int) (totalReadLength * 100 / contentLength);
                                // The notification is refreshed only when the whole percent
                                // changes, which means at most about 101 posts instead of one per
                                // chunk.
                                if (currentProgress != lastProgress) {
                                    lastProgress = currentProgress;
                                    AppActivity callActivity = getActivity();
                                    if (callActivity != null) {
                                        showDownloadNotification(
                                                currentProgress,
                                                false,
                                                callActivity.getString(
                                                        R.string.app_update_notification_downloading));
                                    }
                                }
                            }
                        }
                        outputStream.flush();
                    }

                    // Runs after the output stream is closed, so the hash covers the fully written
                    // file. A mismatch deletes the file through handleDownloadFailed.
                    if (!verifyApkMd5(targetApkFile, appMd5)) {
                        AppActivity callActivity = getActivity();
                        if (callActivity != null) {
                            handleDownloadFailed(callActivity.getString(R.string.app_update_md5_failed));
                        }
                        return;
                    }

                    // The signature check needs a Context for PackageManager, so it runs only
                    // while the activity is still present.
                    AppActivity verifyActivity = getActivity();
                    if (verifyActivity != null && !verifyApkSignature(verifyActivity, targetApkFile)) {
                        handleDownloadFailed(verifyActivity.getString(R.string.app_update_md5_failed));
                        return;
                    }

                    // Success clears the busy flag but keeps mPendingInstallApk for a later
                    // install retry.
                    mIsDownloadingApk = false;
                    AppActivity callActivity = getActivity();
                    if (callActivity != null) {
                        showDownloadNotification(
                                100,
                                false,
                                callActivity.getString(
                                        R.string.app_update_notification_md5_pass_installing));
                    }
                    // Installation starts activities, so it is posted to the main thread.
                    runOnMainThread(() -> installApk(targetApkFile));
                } catch (Exception e) {
                    AppActivity callActivity = getActivity();
                    if (callActivity != null) {
                        handleDownloadFailed(callActivity.getString(R.string.app_update_save_failed));
                    }
                }
            }
        });
    }

    /**
     * 获取 APK 下载文件
     */
    @NonNull
    private File getApkDownloadFile(int appVersionCode) {
        // Prefers the app-specific external cache and falls back to the internal cache when
        // external storage is unavailable.
        AppActivity appActivity = getActivity();
        File externalCacheDir = appActivity != null ? appActivity.getExternalCacheDir() : null;
        if (externalCacheDir == null && appActivity != null) {
            externalCacheDir = appActivity.getCacheDir();
        }
        // The name depends only on the version code, so every attempt at the same version writes
        // to the same path.
        return new File(externalCacheDir, "hoth_update_v" + appVersionCode + ".apk");
    }

    /**
     * 创建更新通知渠道
     */
    private void createAppUpdateNotificationChannel() {
        AppActivity appActivity = getActivity();
        // Notification channels exist only from Android 8 (O); earlier versions rely on the
        // builder's priority instead.
        if (appActivity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager =
                appActivity.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }

        NotificationChannel notificationChannel = new NotificationChannel(
                APP_UPDATE_CHANNEL_ID,
                appActivity.getString(R.string.app_update_channel_name),
                NotificationManager.IMPORTANCE_LOW
        );
        notificationChannel.setDescription(appActivity.getString(R.string.app_update_channel_desc));
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * 展示下载进度通知
     */
    private void showDownloadNotification(int progress,
                                          boolean indeterminate,
                                          @NonNull String content) {
        AppActivity appActivity = getActivity();
        if (appActivity == null) {
            return;
        }
        // Ongoing, so it cannot be swiped away, while below 100; at 100 it turns auto-cancel.
        // setOnlyAlertOnce keeps repeated progress updates from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                appActivity, APP_UPDATE_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_logo2)
                .setContentTitle(appActivity.getString(R.string.app_update_notification_title))
                .setContentText(content)
                .setOnlyAlertOnce(true)
                .setOngoing(progress < 100)
                .setAutoCancel(progress >= 100)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        // Indeterminate shows a moving bar without a value; otherwise the maximum is 100 and
        // progress is the percent.
        if (indeterminate) {
            builder.setProgress(0, 0, true);
        } else {
            builder.setProgress(100, progress, false);
        }

        notifySafely(builder.build());
    }

    /**
     * 展示更新失败通知
     */
    private void showDownloadFailedNotification(@NonNull String content) {
        AppActivity appActivity = getActivity();
        if (appActivity == null) {
            return;
        }
        // A zero maximum with indeterminate false removes the progress bar from the notification
        // it replaces.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                appActivity, APP_UPDATE_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_logo2)
                .setContentTitle(appActivity.getString(R.string.app_update_notification_title))
                .setContentText(content)
                .setOnlyAlertOnce(true)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setProgress(0, 0, false);
        notifySafely(builder.build());
    }

    /**
     * 安全发送通知
     */
    private void notifySafely(@NonNull Notification notification) {
        AppActivity appActivity = getActivity();
        if (appActivity == null) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) appActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        // A SecurityException from notify is ignored, so a notification problem never interrupts
        // the download or install flow.
        try {
            notificationManager.notify(APP_UPDATE_NOTIFICATION_ID, notification);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * 拉起安装后移除更新通知
     */
    private void cancelAppUpdateNotification() {
        AppActivity appActivity = getActivity();
        if (appActivity == null) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) appActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Removes the progress or success notification once the installer has been launched.
            notificationManager.cancel(APP_UPDATE_NOTIFICATION_ID);
        }
    }

    /**
     * 安装拉起成功后尝试关闭通知面板
     */
    private void closeNotificationPanel() {
        AppActivity appActivity = getActivity();
        if (appActivity == null) {
            return;
        }
        try {
            // Collapses the notification shade so the installer screen is visible; newer Android
            // versions may reject this broadcast with a SecurityException, which is ignored.
            appActivity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (SecurityException ignored) {
        }
    }

    /**
     * 处理下载失败并清理临时 APK
     */
    private void handleDownloadFailed(@NonNull String reason) {
        // Called from the OkHttp thread. It resets state so startApkDownload can run again,
        // deletes the partial or rejected APK, shows the failure notification, and posts the toast
        // to the main thread.
        mIsDownloadingApk = false;
        mCurrentCall = null;
        if (mPendingInstallApk != null && mPendingInstallApk.exists()) {
            //noinspection ResultOfMethodCallIgnored
            mPendingInstallApk.delete();
        }
        mPendingInstallApk = null;
        showDownloadFailedNotification(reason);
        runOnMainThread(() -> {
            AppActivity appActivity = getActivity();
            if (appActivity != null) {
                appActivity.toast(reason);
            }
        });
    }

    /**
     * 校验 APK MD5
     */
    private boolean verifyApkMd5(@NonNull File apkFile, @NonNull String expectedMd5)
            throws IOException, NoSuchAlgorithmException {
        // Compares the lowercase hex digest with the expected value, trimmed and
        // case-insensitively, so an expected value with surrounding spaces or upper-case hex
        // letters still matches.
        String fileMd5 = calculateFileMd5(apkFile);
        return !TextUtils.isEmpty(fileMd5) && fileMd5.equalsIgnoreCase(expectedMd5.trim());
    }

    /**
     * 校验 APK 包名与签名证书是否与当前应用一致
     */
    @SuppressWarnings("deprecation")
    private boolean verifyApkSignature(@NonNull Context context, @NonNull File apkFile) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String apkPath = apkFile.getAbsolutePath();
        try {
            // From Android 9 (P), SigningInfo is used, which can describe rotated signing keys.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo installedInfo = packageManager.getPackageInfo(
                        packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(
                        apkPath, PackageManager.GET_SIGNING_CERTIFICATES);
                // Rejects an archive that cannot be parsed, a different package name, or missing
                // signing info on either side.
                if (archiveInfo == null || !packageName.equals(archiveInfo.packageName)
                        || installedInfo.signingInfo == null || archiveInfo.signingInfo == null) {
                    return false;
                }
                SigningInfo archiveSigning = archiveInfo.signingInfo;
                // With a single signer, the archive's certificate history is used, so an APK
                // signed with a rotated key still passes if the installed certificate appears in
                // that history; with multiple signers, the current signer set is used.
                Signature[] archiveSigners = archiveSigning.hasMultipleSigners()
                        ? archiveSigning.getApkContentsSigners()
                        : archiveSigning.getSigningCertificateHistory();
                // Passes when every signer of the installed app is present in the archive's list.
                return containsAllSignatures(archiveSigners,
                        installedInfo.signingInfo.getApkContentsSigners());
            }
            // Before Android 9, the legacy signatures arrays are checked in both directions, so
            // the two sets must be equal apart from order and duplicates.
            PackageInfo installedInfo = packageManager.getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES);
            PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(
                    apkPath, PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || !packageName.equals(archiveInfo.packageName)) {
                return false;
            }
            return containsAllSignatures(archiveInfo.signatures, installedInfo.signatures)
                    && containsAllSignatures(installedInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when every entry of required appears in source, compared with Signature.equals on the
     * raw bytes; null arrays or an empty required array give false, so an empty result never
     * passes.
     */
    private static boolean containsAllSignatures(@Nullable Signature[] source,
                                                 @Nullable Signature[] required) {
        if (source == null || required == null || required.length == 0) {
            return false;
        }
        return Arrays.asList(source).containsAll(Arrays.asList(required));
    }

    /**
     * 计算文件 MD5
     */
    @NonNull
    private String calculateFileMd5(@NonNull File file)
            throws IOException, NoSuchAlgorithmException {
        // Hashes the whole file, reading it in 8 KB chunks.
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int readLength;
            while ((readLength = fileInputStream.read(buffer)) != -1) {
                messageDigest.update(buffer, 0, readLength);
            }
        }
        byte[] digestBytes = messageDigest.digest();
        StringBuilder stringBuilder = new StringBuilder();
        for (byte digestByte : digestBytes) {
            // Two lowercase hex digits per byte, with Locale.US so the output does not depend on
            // the device locale. For example, byte 0x0A becomes "0a", and the 16-byte digest gives
            // 32 characters.
            stringBuilder.append(String.format(Locale.US, "%02x", digestByte));
        }
        return stringBuilder.toString();
    }

    /**
     * 安装 APK
     */
    private void installApk(@Nullable File apkFile) {
        AppActivity appActivity = getActivity();
        Fragment fragment = getFragment();
        // Both are required: the activity for toasts and package info, and the fragment to start
        // activities so the settings result returns to it.
        if (appActivity == null || fragment == null) {
            return;
        }
        if (apkFile == null || !apkFile.exists()) {
            appActivity.toast(appActivity.getString(R.string.app_update_apk_missing));
            return;
        }

        // From Android 8 (O), the per-app "install unknown apps" permission must be granted before
        // an installer can be launched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!appActivity.getPackageManager().canRequestPackageInstalls()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                // Opens the settings page for this package only. The result comes back through the
                // fragment, and the host must call onActivityResult to retry.
                intent.setData(Uri.parse("package:" + appActivity.getPackageName()));
                fragment.startActivityForResult(intent, REQ_INSTALL_UNKNOWN_APP);
                appActivity.toast(
                        appActivity.getString(R.string.app_update_install_permission_required));
                return;
            }
        }

        // The authority must match a FileProvider declared in the manifest, otherwise
        // getUriForFile throws IllegalArgumentException.
        Uri apkUri = FileProvider.getUriForFile(
                appActivity,
                appActivity.getPackageName() + ".fileProvider",
                apkFile
        );
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // NEW_TASK lets the installer run in its own task, and the read grant lets it open the
        // content URI.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fragment.startActivity(installIntent);

        cancelAppUpdateNotification();
        closeNotificationPanel();
    }

    /**
     * 用户返回设置页后重试安装流程
     */
    private void retryInstallAfterPermissionGranted() {
        AppActivity appActivity = getActivity();
        if (appActivity == null) {
            return;
        }
        // After returning from settings, the install is retried only if the permission is now
        // granted; otherwise the user is told and the flow stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !appActivity.getPackageManager().canRequestPackageInstalls()) {
            appActivity.toast(appActivity.getString(R.string.app_update_install_permission_denied));
            return;
        }
        // mPendingInstallApk may be null after a failure; installApk then shows the missing-APK
        // toast.
        installApk(mPendingInstallApk);
    }

    /**
     * 切换主线程执行 UI 操作
     */
    private void runOnMainThread(@NonNull Runnable action) {
        AppActivity appActivity = getActivity();
        if (appActivity == null) {
            return;
        }
        // If the activity is gone, the action is dropped, so a failure toast after the screen
        // closes is skipped.
        appActivity.runOnUiThread(action);
    }

    @Nullable
    private Fragment getFragment() {
        return mFragmentRef.get();
    }

    @Nullable
    private AppActivity getActivity() {
        Fragment fragment = getFragment();
        // Null when the fragment was collected, is detached, or is hosted by an activity that is
        // not an AppActivity.
        if (fragment == null || fragment.getActivity() == null
                || !(fragment.getActivity() instanceof AppActivity)) {
            return null;
        }
        return (AppActivity) fragment.getActivity();
    }
}
