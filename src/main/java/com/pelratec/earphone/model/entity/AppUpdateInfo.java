/*
 * Immutable record of one update: all three fields are final and set once by the constructor, with
 * no check that url or md5 is non-null.
 */
package com.pelratec.earphone.model.entity;

/**
 * The latest APK: download URL, its MD5 and version code.
 */
public class AppUpdateInfo {
    private final String url;
    private final String md5;
    private final int versionCode;

    public AppUpdateInfo(String url, String md5, int versionCode) {
        this.url = url;
        this.md5 = md5;
        this.versionCode = versionCode;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
