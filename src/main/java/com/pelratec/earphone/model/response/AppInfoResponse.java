/*
 * The data part is a DataBean holding the release's download URL, the MD5 digest given for it and
 * its int version code.
 */
package com.pelratec.earphone.model.response;

/**
 * The latest APK release.
 */
public class AppInfoResponse extends ApiResponse<AppInfoResponse.DataBean> {

    public static class DataBean {
        private String url;
        private String MD5;
        private int versionCode;

        public String getUrl() {
            return url;
        }

        public String getMD5() {
            return MD5;
        }

        public int getVersionCode() {
            return versionCode;
        }
    }
}
