/*
 * Obtains one device location through LocationManager and reports it to a caller's callback, with
 * a short reverse-geocoded place name. startLocation checks permission and providers and reuses a
 * cached fix if it is fresh and accurate enough. Otherwise it registers one listener for network
 * and GPS updates plus a 12-second timeout. Each update refines fallbackLocation through
 * getBetterLocation. The first fix that passes isAccurateEnough, or the fallback when the timeout
 * fires, goes to handleLocationResult, which hasDeliveredResult limits to one delivery per start.
 * Geocoding runs on a worker thread and prefers a POI name, then a joined structured address, then
 * the first address line.
 */
package com.pelratec.earphone.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 定位帮助类 - 使用原生 LocationManager 实现
 * <p>
 * 支持高精度定位和地址反解析
 */
public class LocationHelper {

    private static final String TAG = "LocationHelper";

    // 定位超时时间：12秒
    private static final long LOCATION_TIMEOUT_MILLIS = 12000L;
    // 最后已知位置的最大年龄，太旧的位置不直接使用。
    private static final long MAX_LAST_KNOWN_AGE_MILLIS = 2 * 60 * 1000L;
    // 最后已知位置精度过差时不直接使用。
    private static final float MAX_LAST_KNOWN_ACCURACY_METERS = 200f;
    // 新的定位结果精度达到该阈值后停止继续等待。
    private static final float TARGET_ACCURACY_METERS = 100f;
    /**
     * Feature names longer than this many characters are rejected as POI names.
     */
    private static final int MAX_FEATURE_NAME_LENGTH = 32;
    /**
     * Substrings such as company, industrial park, building, plaza, school, hospital, hotel or
     * community; a name containing any of them counts as a point of interest at any length.
     */
    private static final String[] POI_KEYWORDS = {
            "有限公司", "公司", "产业园", "园区", "科技园", "工业园", "大厦",
            "广场", "中心", "商场", "商城", "学校", "医院", "酒店", "公园",
            "社区", "大楼"
    };

    private final LocationManager locationManager;
    private final Context context;
    private LocationListener locationListener;
    private LocationCallback callback;
    /**
     * The listener callbacks and the timeout both run on the main looper, so the session fields
     * below are read and written on that thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Best fix seen so far in the current session; it is delivered if the timeout fires before an
     * accurate enough fix arrives.
     */
    private Location fallbackLocation;
    /**
     * Reset by each startLocation; once set, any later fix or timeout in the same session is
     * ignored.
     */
    private boolean hasDeliveredResult;

    public LocationHelper(Context context) {
        this.context = context;
        // locationManager is null-checked in isProviderEnabled and stop before use.
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * 定位回调接口
     */
    public interface LocationCallback {
        /**
         * Called on the main thread through mainHandler, after the address has been filled in.
         */
        void onSuccess(LocationInfo location);

        /**
         * Called directly on the caller's thread for permission, provider or startup failures, and
         * on the main thread when the timeout fires.
         */
        void onFailure(String error);
    }

    /**
     * 定位信息
     */
    public static class LocationInfo {
        public double latitude;
        public double longitude;
        /**
         * Written on the worker thread before onSuccess is posted; it holds the unknown-address
         * placeholder when geocoding yields nothing.
         */
        public String address;
        public float accuracy;
    }

    /**
     * 开始定位
     */
    public void startLocation(LocationCallback callback) {
        // Per-session state is reset here, so one helper can be started again after a result or
        // failure.
        this.callback = callback;
        this.hasDeliveredResult = false;
        this.fallbackLocation = null;

        if (!hasLocationPermission()) {
            if (callback != null) {
                callback.onFailure("缺少定位权限");
            }
            return;
        }

        // Fails only when both providers are off; either one is enough to continue.
        if (!isProviderEnabled(LocationManager.GPS_PROVIDER) && !isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if (callback != null) {
                callback.onFailure("定位服务未开启");
            }
            return;
        }

        // Example: a cached fix 60 s old with 150 m accuracy passes both limits (120 s, 200 m) and
        // is delivered at once with no listener. A staler or coarser one is still kept as the
        // fallback.
        Location lastKnownLocation = getBestLastKnownLocation();
        if (lastKnownLocation != null) {
            fallbackLocation = lastKnownLocation;
            ALog.d(TAG, "缓存位置: provider=" + lastKnownLocation.getProvider()
                    + ", accuracy=" + lastKnownLocation.getAccuracy()
                    + ", age=" + getLocationAgeMillis(lastKnownLocation));
            if (isUsableLastKnownLocation(lastKnownLocation)) {
                handleLocationResult(lastKnownLocation);
                return;
            }
        }

        // Must come before the requests below, which register the listener field it assigns.
        createLocationListener();

        try {
            // 同时请求 Network 定位（更快）和 GPS 定位（更准）
            if (isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // With a 1 s interval and 0 m distance, every new fix reaches the listener, so
                // accuracy can keep improving until the cut-off.
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        1000,  // 最小时间间隔 1 秒
                        0,     // 最小距离 0 米
                        locationListener,
                        Looper.getMainLooper()
                );
                ALog.d(TAG, "开始请求 NETWORK 更新...");
            }

            if (isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        1000,  // 最小时间间隔 1 秒
                        0,     // 最小距离 0 米
                        locationListener,
                        Looper.getMainLooper()
                );
                ALog.d(TAG, "开始请求 GPS 更新...");
            }

            // Removing first leaves exactly one timeout pending even when start is called
            // repeatedly.
            mainHandler.removeCallbacks(timeoutRunnable);
            mainHandler.postDelayed(timeoutRunnable, LOCATION_TIMEOUT_MILLIS);

        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure("定位服务启动失败: " + e.getMessage());
            }
        }
    }

    /**
     * 创建位置监听器
     */
    private void createLocationListener() {
        // stop still sees the previous listener here, so an earlier session's listener and timeout
        // are removed before the field is replaced.
        stop();
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                ALog.d(TAG, "位置更新: provider=" + location.getProvider()
                        + ", lat=" + location.getLatitude()
                        + ", lon=" + location.getLongitude()
                        + ", accuracy=" + location.getAccuracy()
                        + ", age=" + getLocationAgeMillis(location));
                // Every update refines the fallback, even one too coarse to be delivered now.
                fallbackLocation = getBetterLocation(fallbackLocation, location);
                // A network fix at 80 m is delivered, while one at 150 m only updates the fallback
                // and waiting continues.
                if (isAccurateEnough(location)) {
                    handleLocationResult(location);
                }
            }

            // Provider status changes are ignored; a session ends only with a delivered fix, the
            // timeout, or stop.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
    }

    /**
     * 统一处理有效定位结果，只上报一次。
     */
    private void handleLocationResult(Location location) {
        if (location == null || hasDeliveredResult) {
            return;
        }
        // The flag is set before stopping and starting the thread, so a re-entrant call or a late
        // timeout returns at the guard.
        hasDeliveredResult = true;
        // 停止定位更新
        stop();

        // Coordinates are copied on the main thread; only the address is filled in later on the
        // worker.
        LocationInfo finalLocationInfo = new LocationInfo();
        finalLocationInfo.latitude = location.getLatitude();
        finalLocationInfo.longitude = location.getLongitude();
        finalLocationInfo.accuracy = location.getAccuracy();

        // 在后台线程进行地址反解析
        new Thread(() -> {
            // Geocoder lookups can block on network I/O, hence the separate thread.
            String address = getAddress(location.getLatitude(), location.getLongitude());
            finalLocationInfo.address = address;

            // 回调到主线程
            if (callback != null) {
                mainHandler.post(() -> {
                    callback.onSuccess(finalLocationInfo);
                });
            }
        }).start();
    }

    /**
     * 从 GPS 和 Network 的最后已知位置中取更优的一个。
     */
    private Location getBestLastKnownLocation() {
        // Returns null without permission, so startLocation falls through to live updates only
        // after its own permission check has passed.
        if (!hasLocationPermission()) {
            return null;
        }

        Location bestLocation = null;
        // GPS is read first and network second, each merged through getBetterLocation, so a
        // provider with no cached fix (null) leaves the other's result as it is.
        if (isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                bestLocation = getBetterLocation(bestLocation,
                        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        if (isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            bestLocation = getBetterLocation(bestLocation,
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
        }
        return bestLocation;
    }

    /**
     * 地址反解析
     */
    private String getAddress(double latitude, double longitude) {
        // Uses the JVM default locale, which LocaleHelper sets, so place names follow the app
        // language.
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            // Only the first match is requested and used.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                return buildShortAddress(address);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "未知地址";
    }

    /**
     * 构建简短的地址描述
     * 优先使用 POI（兴趣点）名称，如"xx有限公司"、"xx产业园"等
     * 如果没有 POI 名称，则使用街道、区域等信息，最后回退到完整地址行
     */
    private String buildShortAddress(Address address) {
        if (address == null) {
            return "未知地址";
        }
        ALog.d("原始地址："+address.toString());
        ALog.d(TAG, "address detail: premises=" + address.getPremises()
                + ", featureName=" + address.getFeatureName()
                + ", adminArea=" + address.getAdminArea()
                + ", locality=" + address.getLocality()
                + ", subLocality=" + address.getSubLocality()
                + ", thoroughfare=" + address.getThoroughfare()
                + ", subThoroughfare=" + address.getSubThoroughfare()
                + ", addressLine0=" + address.getAddressLine(0));

        // Order of preference: a POI name, then the joined administrative parts, then the first
        // address line, and finally the placeholder.
        String preferredPoiName = getPreferredPoiName(address);
        if (!TextUtils.isEmpty(preferredPoiName)) {
            return preferredPoiName;
        }

        String structuredAddress = buildStructuredAddress(address);
        if (!TextUtils.isEmpty(structuredAddress)) {
            return structuredAddress;
        }

        String addressLine = address.getAddressLine(0);
        if (!TextUtils.isEmpty(addressLine)) {
            return addressLine;
        }

        return "未知地址";
    }

    private String getPreferredPoiName(Address address) {
        // Premises needs only the keyword-or-length test, while featureName has to pass the
        // stricter isReliableFeatureName.
        String premises = address.getPremises();
        if (isMeaningfulPoiName(premises)) {
            return premises;
        }

        String featureName = address.getFeatureName();
        if (isReliableFeatureName(featureName, address)) {
            return featureName;
        }
        return null;
    }

    /**
     * Parts are concatenated without separators from largest to smallest, so province A and city B
     * give "AB"; an empty result moves on to the address line.
     */
    private String buildStructuredAddress(Address address) {
        StringBuilder builder = new StringBuilder();
        appendAddressPart(builder, address.getAdminArea());
        appendAddressPart(builder, address.getLocality());
        appendAddressPart(builder, address.getSubLocality());
        appendAddressPart(builder, address.getThoroughfare());
        appendAddressPart(builder, address.getSubThoroughfare());
        return builder.toString();
    }

    private void appendAddressPart(StringBuilder builder, String part) {
        if (TextUtils.isEmpty(part)) {
            return;
        }
        // Skips a part already contained in the text, for example a locality identical to the
        // admin area, so it appears only once.
        if (builder.indexOf(part) >= 0) {
            return;
        }
        builder.append(part);
    }

    private boolean isMeaningfulPoiName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        for (String keyword : POI_KEYWORDS) {
            if (name.contains(keyword)) {
                return true;
            }
        }
        // Without a keyword, length alone decides: three characters are rejected and four are
        // accepted, each Chinese character counting as one.
        return name.length() >= 4;
    }

    /**
     * 只接受短 POI 名称，排除与行政区、街道重名或关键词重复出现的 featureName。
     */
    private boolean isReliableFeatureName(String featureName, Address address) {
        if (!isMeaningfulPoiName(featureName)) {
            return false;
        }
        // A feature name equal to a province, city, district or street name is a place name, not a
        // POI; subThoroughfare is not compared.
        if (featureName.equals(address.getAdminArea())
                || featureName.equals(address.getLocality())
                || featureName.equals(address.getSubLocality())
                || featureName.equals(address.getThoroughfare())) {
            return false;
        }
        if (featureName.length() > MAX_FEATURE_NAME_LENGTH) {
            return false;
        }
        // Because "公司" also occurs inside "有限公司", one "有限公司" counts as one "公司", while two
        // separate company words are rejected as a merged or repeated name.
        if (countOccurrences(featureName, "有限公司") > 1
                || countOccurrences(featureName, "公司") > 1
                || countOccurrences(featureName, "社区") > 1
                || countOccurrences(featureName, "园区") > 1) {
            return false;
        }
        return true;
    }

    /**
     * Counts non-overlapping matches by jumping past each hit, so "aaa" with keyword "aa" gives 1.
     */
    private int countOccurrences(String text, String keyword) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keyword)) {
            return 0;
        }
        int count = 0;
        int index = 0;
        while (index >= 0) {
            index = text.indexOf(keyword, index);
            if (index < 0) {
                break;
            }
            count++;
            index += keyword.length();
        }
        return count;
    }

    /**
     * 停止定位更新
     */
    public void stop() {
        // Cancels the pending timeout as well, and one removeUpdates call unregisters both
        // providers because they share this listener.
        mainHandler.removeCallbacks(timeoutRunnable);
        if (locationManager != null && locationListener != null) {
            try {
                locationManager.removeUpdates(locationListener);
                ALog.d(TAG, "停止定位更新");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 检查是否有定位权限
     */
    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough to try.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查指定 provider 是否已开启。
     */
    private boolean isProviderEnabled(String provider) {
        try {
            // Any exception from the provider query is treated as the provider being off.
            return locationManager != null && locationManager.isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 最后已知位置只在足够新且精度不过分差时使用。
     */
    private boolean isUsableLastKnownLocation(Location location) {
        // Both hasAccuracy and a positive accuracy are required, so a cached fix without an
        // accuracy value is never used directly.
        return location != null
                && getLocationAgeMillis(location) <= MAX_LAST_KNOWN_AGE_MILLIS
                && location.hasAccuracy()
                && location.getAccuracy() > 0
                && location.getAccuracy() <= MAX_LAST_KNOWN_ACCURACY_METERS;
    }

    /**
     * GPS 结果直接接受，其他结果精度达到阈值才立即上报。
     */
    private boolean isAccurateEnough(Location location) {
        if (location == null) {
            return false;
        }
        // GPS fixes are accepted at any accuracy, and so end the session at once.
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            return true;
        }
        return location.hasAccuracy()
                && location.getAccuracy() > 0
                && location.getAccuracy() <= TARGET_ACCURACY_METERS;
    }

    /**
     * 计算定位结果年龄，优先使用 elapsedRealtimeNanos，否则回退到 getTime。
     */
    private long getLocationAgeMillis(Location location) {
        if (location == null) {
            // A null location gets the largest age, so it can never pass an age limit.
            return Long.MAX_VALUE;
        }
        // The monotonic elapsed-realtime clock is preferred because wall-clock changes do not
        // affect it; a zero stamp falls back to getTime, and Math.max clamps negative ages to 0.
        if (location.getElapsedRealtimeNanos() > 0) {
            return Math.max(0, (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L);
        }
        return Math.max(0, System.currentTimeMillis() - location.getTime());
    }

    /**
     * 在候选位置之间取更优结果：
     * 1. 精度明显更高的结果优先
     * 2. 明显更新的结果优先
     * 3. 年龄相近时优先 GPS 结果
     */
    private Location getBetterLocation(Location currentBestLocation, Location candidate) {
        if (candidate == null) {
            return currentBestLocation;
        }
        if (currentBestLocation == null) {
            return candidate;
        }

        long candidateAge = getLocationAgeMillis(candidate);
        long bestAge = getLocationAgeMillis(currentBestLocation);
        // A missing accuracy counts as Float.MAX_VALUE, which loses every accuracy comparison; two
        // unknowns stay equal because adding 50 does not change MAX_VALUE.
        float candidateAccuracy = candidate.hasAccuracy() ? candidate.getAccuracy() : Float.MAX_VALUE;
        float bestAccuracy = currentBestLocation.hasAccuracy() ? currentBestLocation.getAccuracy() : Float.MAX_VALUE;

        // Accuracy must be more than 50 m better: a candidate at 30 m beats 90 m (80 < 90), but
        // one at 50 m does not (100 > 90).
        if (candidateAccuracy + 50f < bestAccuracy) {
            return candidate;
        }
        // Freshness wins over accuracy here: a candidate 1 s old beats one 15 s old (10001 <
        // 15000) even if it is coarser.
        if (candidateAge + 10_000L < bestAge) {
            return candidate;
        }
        // Among fixes of similar age, GPS replaces a non-GPS best unless it is more than 10 s
        // older.
        if (LocationManager.GPS_PROVIDER.equals(candidate.getProvider())
                && !LocationManager.GPS_PROVIDER.equals(currentBestLocation.getProvider())
                && candidateAge <= bestAge + 10_000L) {
            return candidate;
        }
        return currentBestLocation;
    }

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // A result that was already delivered ends the session without reporting failure.
            if (hasDeliveredResult) {
                return;
            }
            if (fallbackLocation != null) {
                ALog.d(TAG, "定位超时，使用回退位置: accuracy=" + fallbackLocation.getAccuracy());
                // handleLocationResult stops updates itself, so no separate stop is needed on this
                // path.
                handleLocationResult(fallbackLocation);
                return;
            }
            if (callback != null) {
                // Updates are stopped before the failure is reported, so no listener is left
                // running once the caller sees it.
                stop();
                callback.onFailure("定位超时，未获取到可靠位置");
            }
        }
    };
}
