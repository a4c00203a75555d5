/*
 * Works out whether the device is in China, Indonesia or elsewhere. It prefers the country
 * reported for the active network's public IP, and falls back to the SIM operator, the system
 * locale and the time zone. Every lookup first takes a snapshot of the active network. The
 * snapshot's key (network handle, transport type and IPv4 address) selects a cached result,
 * checked first in memory and then in SharedPreferences, each valid for 24 hours. detectRegion
 * only reads caches and fallbacks. detectRegionAsync can also query the geo APIs on one background
 * thread, caches a successful answer, and posts every result to the main thread.
 */
package com.pelratec.earphone.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelratec.earphone.app.AppApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 优先使用当前活跃网络的公网 IP 进行精确地区判断，
 * 失败、超时或当前无网络时再降级到 SIM / 语言 / 时区。
 */
public class IPLocationHelper {

    private static final String TAG = "IPLocationHelper";

    /**
     * Mobile country code prefixes matched against the start of the operator string in
     * buildSimRegion; for example, an operator of "46001" starts with "460" and maps to CN.
     */
    private static final String CHINA_MCC = "460";
    private static final String INDO_MCC = "510";

    /**
     * Transport labels for the active network. Only WIFI and CELLULAR count as usable for a geo
     * query (see hasUsableNetwork), and NONE is used when there is no snapshot at all.
     */
    private static final String NETWORK_TYPE_WIFI = "WIFI";
    private static final String NETWORK_TYPE_CELLULAR = "CELLULAR";
    private static final String NETWORK_TYPE_OTHER = "OTHER";
    private static final String NETWORK_TYPE_NONE = "NONE";

    /**
     * Values stored as RegionInfo.detectionSource. CACHE and PERSISTED_CACHE appear only on copies
     * handed out from a cache; the stored entry keeps the source that first produced it.
     */
    private static final String SOURCE_ACTIVE_NETWORK_IP = "ACTIVE_NETWORK_IP";
    private static final String SOURCE_PERSISTED_CACHE = "PERSISTED_CACHE";
    private static final String SOURCE_CACHE = "CACHE";
    private static final String SOURCE_SIM = "SIM";
    private static final String SOURCE_LOCALE = "LOCALE";
    private static final String SOURCE_TIME_ZONE = "TIME_ZONE";
    private static final String SOURCE_UNKNOWN = "UNKNOWN";

    private static final String CHINA_COUNTRY_CODE = "CN";
    private static final String INDONESIA_COUNTRY_CODE = "ID";

    /**
     * A cache entry older than 86,400,000 ms is ignored. A new async refresh on the same network
     * key is refused within 5 s of the last accepted one's start. Each geo request gets 300 ms to
     * connect and 300 ms per read, so a slow endpoint is dropped quickly and the next one tried.
     */
    private static final long GEO_CACHE_TTL_MS = 24 * 60 * 60 * 1000L;
    private static final long ASYNC_REFRESH_DEBOUNCE_MS = 5 * 1000L;
    private static final int GEO_CONNECT_TIMEOUT_MS = 300;
    private static final int GEO_READ_TIMEOUT_MS = 300;

    /**
     * SharedPreferences file and keys for the single persisted cache entry; only one network key
     * is stored, so a result for a new network overwrites the previous one.
     */
    private static final String CACHE_PREFS_NAME = "ip_location_cache";
    private static final String KEY_CACHE_NETWORK = "cache_network";
    private static final String KEY_CACHE_COUNTRY = "cache_country";
    private static final String KEY_CACHE_PUBLIC_IP = "cache_public_ip";
    private static final String KEY_CACHE_LOCAL_IP = "cache_local_ip";
    private static final String KEY_CACHE_NETWORK_TYPE = "cache_network_type";
    private static final String KEY_CACHE_SOURCE = "cache_source";
    private static final String KEY_CACHE_TIME = "cache_time";

    /**
     * Queried in order; the first endpoint answering HTTP 200 with a two-character country code
     * wins, and the rest are not contacted.
     */
    private static final String[] GEO_APIS = new String[]{
            "https://api.country.is/",
            "https://ipwho.is/"
    };

    /**
     * Guards the throttle fields below so the check-and-set in tryAcquireAsyncRefresh happens as
     * one step across threads.
     */
    private static final Object ASYNC_REFRESH_LOCK = new Object();
    /**
     * Callbacks are always delivered through this handler, so they run on the main thread whether
     * the result came from cache, fallback or the background query.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so geo queries run one after another even when callers on different
     * networks trigger them.
     */
    private static final ExecutorService REGION_REFRESH_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Throttle state, written only under ASYNC_REFRESH_LOCK. The timestamp is the start of the
     * last accepted refresh, not its end.
     */
    private static volatile boolean sAsyncRefreshInFlight = false;
    private static volatile String sLastAsyncRefreshNetworkKey;
    private static volatile long sLastAsyncRefreshTimestamp = 0L;
    /**
     * Latest cache entry for one network key at a time; replaced by cacheRegion, and by
     * getCachedRegion when it loads the persisted entry.
     */
    private static volatile CacheEntry sRegionCache = null;

    /**
     * 地区信息
     */
    public static class RegionInfo {
        /**
         * When built by buildRegionInfo or buildUnknownRegion, exactly one of the three flags is
         * true; an unknown region counts as another country with a null country code.
         */
        private final boolean isInChina;
        private final boolean isInIndonesia;
        private final boolean isInOtherCountry;
        private final String countryCode;
        private final String networkType;
        private final String localIp;
        private final String publicIp;
        private final String detectionSource;
        private final boolean fromCache;

        public RegionInfo(boolean isInChina, boolean isInIndonesia, boolean isInOtherCountry,
                          String countryCode, String networkType, String localIp, String publicIp,
                          String detectionSource, boolean fromCache) {
            this.isInChina = isInChina;
            this.isInIndonesia = isInIndonesia;
            this.isInOtherCountry = isInOtherCountry;
            this.countryCode = countryCode;
            this.networkType = networkType;
            this.localIp = localIp;
            this.publicIp = publicIp;
            this.detectionSource = detectionSource;
            this.fromCache = fromCache;
        }

        /**
         * Result used when no context is available: network type NONE, no IPs, source UNKNOWN.
         */
        public static RegionInfo unknown() {
            return buildUnknownRegion(NETWORK_TYPE_NONE, null);
        }

        public boolean isInChina() {
            return isInChina;
        }

        public boolean isInIndonesia() {
            return isInIndonesia;
        }

        public boolean isInOtherCountry() {
            return isInOtherCountry;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getNetworkType() {
            return networkType;
        }

        public String getLocalIp() {
            return localIp;
        }

        public String getPublicIp() {
            return publicIp;
        }

        public String getDetectionSource() {
            return detectionSource;
        }

        public boolean isFromCache() {
            return fromCache;
        }

        /**
         * Copies the region with a new cache flag. The source is replaced only when marking it
         * cached, so withCacheState(false, x) keeps the current source and ignores x.
         */
        private RegionInfo withCacheState(boolean fromCache, String detectionSource) {
            return new RegionInfo(
                    isInChina,
                    isInIndonesia,
                    isInOtherCountry,
                    countryCode,
                    networkType,
                    localIp,
                    publicIp,
                    fromCache ? detectionSource : this.detectionSource,
                    fromCache
            );
        }
    }

    /**
     * Both methods run on the main thread. onDetectionFailed is reached only when the background
     * refresh in detectRegionAsync throws.
     */
    public interface RegionDetectionCallback {
        void onRegionDetected(RegionInfo regionInfo);

        void onDetectionFailed(Throwable throwable);
    }

    /**
     * Captures the active network at one moment. Because networkKey combines handle, type and IPv4
     * address, a change in any of them misses both caches.
     */
    private static class ActiveNetworkSnapshot {
        private final Network network;
        private final String networkType;
        private final String localIp;
        private final String networkKey;

        private ActiveNetworkSnapshot(Network network, String networkType, String localIp, String networkKey) {
            this.network = network;
            this.networkType = networkType;
            this.localIp = localIp;
            this.networkKey = networkKey;
        }

        /**
         * A snapshot with transport OTHER still has internet, but detectRegionAsync answers it
         * with the fallback and does not query the geo APIs.
         */
        private boolean hasUsableNetwork() {
            return network != null && (NETWORK_TYPE_WIFI.equals(networkType)
                    || NETWORK_TYPE_CELLULAR.equals(networkType));
        }
    }

    /**
     * publicIp is null when the endpoint answers with a bare two-character code.
     */
    private static class GeoApiResult {
        private final String publicIp;
        private final String countryCode;

        private GeoApiResult(String publicIp, String countryCode) {
            this.publicIp = publicIp;
            this.countryCode = countryCode;
        }
    }

    /**
     * Pairs a region with the network key it was detected on and the detection time in epoch
     * milliseconds, which isCacheExpired compares against.
     */
    private static class CacheEntry {
        private final String networkKey;
        private final RegionInfo regionInfo;
        private final long timestamp;

        private CacheEntry(String networkKey, RegionInfo regionInfo, long timestamp) {
            this.networkKey = networkKey;
            this.regionInfo = regionInfo;
            this.timestamp = timestamp;
        }
    }

    private IPLocationHelper() {
    }

    /**
     * Synchronous and never opens a connection. It returns a fresh cached geo result for the
     * current network, or otherwise the SIM, locale and time-zone fallback. It obtains its context
     * through AppApplication.getInstance(), so it relies on that instance being set.
     */
    public static RegionInfo detectRegion() {
        Context context = AppApplication.getInstance().getApplicationContext();
        ActiveNetworkSnapshot snapshot = getActiveNetworkSnapshot(context);
        RegionInfo cacheRegion = getCachedRegion(context, snapshot);
        if (cacheRegion != null) {
            return cacheRegion;
        }
        return buildFallbackRegion(context, snapshot);
    }

    /**
     * Order of preference: SIM operator, then locale, then time zone, then an unknown region;
     * network type and local IP come from the snapshot when there is one.
     */
    private static RegionInfo buildFallbackRegion(Context context, ActiveNetworkSnapshot snapshot) {
        String networkType = getNetworkType(snapshot);
        String localIp = getLocalIp(snapshot);

        RegionInfo simRegion = buildSimRegion(context, networkType, localIp);
        if (simRegion != null) {
            return simRegion;
        }

        RegionInfo localeRegion = buildLocaleRegion(networkType, localIp);
        if (localeRegion != null) {
            return localeRegion;
        }

        return buildUnknownRegion(networkType, localIp);
    }

    /**
     * Returns null for any MCC other than the two known prefixes, so the locale and time-zone
     * checks still get a chance; for example, an operator of "310260" matches neither prefix.
     */
    private static RegionInfo buildSimRegion(Context context, String networkType, String localIp) {
        String operator = getSimOperator(context);
        if (TextUtils.isEmpty(operator)) {
            return null;
        }
        if (operator.startsWith(CHINA_MCC)) {
            return buildRegionInfo(CHINA_COUNTRY_CODE, networkType, localIp, null, SOURCE_SIM, false);
        }
        if (operator.startsWith(INDO_MCC)) {
            return buildRegionInfo(INDONESIA_COUNTRY_CODE, networkType, localIp, null, SOURCE_SIM, false);
        }
        return null;
    }

    /**
     * Locale is checked before time zone, so a Chinese locale yields CN even when the device is
     * set to a Jakarta time zone.
     */
    private static RegionInfo buildLocaleRegion(String networkType, String localIp) {
        if (isSystemLocaleChina()) {
            return buildRegionInfo(CHINA_COUNTRY_CODE, networkType, localIp, null, SOURCE_LOCALE, false);
        }
        if (isInIndonesiaTimeZone()) {
            return buildRegionInfo(INDONESIA_COUNTRY_CODE, networkType, localIp, null, SOURCE_TIME_ZONE, false);
        }
        return null;
    }

    /**
     * Returns null when there is no ConnectivityManager, no active network, or no INTERNET
     * capability, or when any step throws; every caller treats null as having no network.
     */
    private static ActiveNetworkSnapshot getActiveNetworkSnapshot(Context context) {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return null;
            }
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return null;
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return null;
            }

            // May be null when the link has no non-loopback IPv4 address; the key is still built.
            String localIp = getIpv4Address(connectivityManager.getLinkProperties(activeNetwork));
            String networkType = resolveNetworkType(capabilities);
            String networkKey = activeNetwork.getNetworkHandle() + "|" + networkType + "|" + localIp;
            return new ActiveNetworkSnapshot(activeNetwork, networkType, localIp, networkKey);
        } catch (Exception e) {
            ALog.w(TAG, "getActiveNetworkSnapshot failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in link order; a link with only IPv6 addresses
     * yields null.
     */
    private static String getIpv4Address(LinkProperties linkProperties) {
        if (linkProperties == null) {
            return null;
        }
        List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
        if (linkAddresses == null || linkAddresses.isEmpty()) {
            return null;
        }
        for (LinkAddress linkAddress : linkAddresses) {
            InetAddress address = linkAddress.getAddress();
            if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                return address.getHostAddress();
            }
        }
        return null;
    }

    /**
     * Wi-Fi is checked before cellular, so a network reporting both transports is labelled WIFI.
     */
    private static String resolveNetworkType(NetworkCapabilities capabilities) {
        if (capabilities == null) {
            return NETWORK_TYPE_NONE;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NETWORK_TYPE_WIFI;
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NETWORK_TYPE_CELLULAR;
        }
        return NETWORK_TYPE_OTHER;
    }

    /**
     * Runs on the refresh thread. Each request is opened through the snapshot's Network, so it
     * goes out over that network rather than whichever becomes the default later. A non-200
     * status, an exception or an invalid code each move on to the next API, and null means every
     * endpoint failed.
     */
    private static GeoApiResult getCountryByActiveNetworkInternal(Network network) {
        if (network == null) {
            return null;
        }
        for (String apiUrl : GEO_APIS) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(apiUrl);
                connection = (HttpURLConnection) network.openConnection(url);
                connection.setConnectTimeout(GEO_CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(GEO_READ_TIMEOUT_MS);
                connection.setRequestMethod("GET");
                // Caching is disabled so an earlier response cannot stand in for a fresh lookup.
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json,text/plain");

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    continue;
                }

                String response = readResponse(connection.getInputStream());
                GeoApiResult result = parseGeoApiResponse(response);
                if (result != null && isValidCountryCode(result.countryCode)) {
                    return result;
                }
            } catch (Exception e) {
                ALog.w(TAG, "geo api failed: " + apiUrl + ", " + e.getMessage());
            } finally {
                // Runs for each endpoint, including when the loop continues after a non-200
                // status.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return null;
    }

    /**
     * Joins lines with no separator, which is enough for a one-line JSON object or a bare code;
     * try-with-resources closes the reader and the stream.
     */
    private static String readResponse(InputStream inputStream) throws Exception {
        StringBuilder response = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        }
        return response.toString();
    }

    /**
     * Accepts either a bare body of exactly two characters after trimming, taken as the country
     * code with no IP, or a JSON object.
     */
    private static GeoApiResult parseGeoApiResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        String trimmed = response.trim();
        // For example, a body of "cn\n" trims to "cn" and is normalized to "CN".
        if (trimmed.length() == 2) {
            return new GeoApiResult(null, normalizeCountryCode(trimmed));
        }
        try {
            JSONObject jsonObject = new JSONObject(trimmed);
            // Different APIs use different field names, so the first non-empty of countryCode,
            // country_code and country is taken; optString returns "" for a missing field,
            // which firstNotEmpty skips.
            String countryCode = normalizeCountryCode(firstNotEmpty(
                    jsonObject.optString("countryCode"),
                    jsonObject.optString("country_code"),
                    jsonObject.optString("country")
            ));
            // Either field may be absent; the public IP is then null and the result is still used.
            String publicIp = firstNotEmpty(
                    jsonObject.optString("ip"),
                    jsonObject.optString("query")
            );
            // A full country name fails here: if only "country": "Indonesia" is present, it
            // normalizes to "INDONESIA", which is nine characters, so the response is rejected.
            if (!isValidCountryCode(countryCode)) {
                return null;
            }
            return new GeoApiResult(publicIp, countryCode);
        } catch (Exception e) {
            ALog.w(TAG, "parseGeoApiResponse failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Checks memory first, then the persisted entry. A persisted hit is promoted to memory so
     * later calls hit memory. Returned copies are flagged fromCache, with source CACHE or
     * PERSISTED_CACHE.
     */
    private static RegionInfo getCachedRegion(Context context, ActiveNetworkSnapshot snapshot) {
        if (snapshot == null || TextUtils.isEmpty(snapshot.networkKey)) {
            return null;
        }

        RegionInfo memoryCache = getMemoryCachedRegion(snapshot);
        if (memoryCache != null) {
            return memoryCache;
        }

        CacheEntry persistedCache = readPersistentCache(context, snapshot);
        if (persistedCache != null) {
            sRegionCache = persistedCache;
            return persistedCache.regionInfo.withCacheState(true, SOURCE_PERSISTED_CACHE);
        }
        return null;
    }

    /**
     * Reads the volatile field once so the key and expiry checks apply to the same entry even if
     * another thread replaces it meanwhile.
     */
    private static RegionInfo getMemoryCachedRegion(ActiveNetworkSnapshot snapshot) {
        CacheEntry cacheEntry = sRegionCache;
        if (cacheEntry == null) {
            return null;
        }
        if (!TextUtils.equals(cacheEntry.networkKey, snapshot.networkKey)) {
            return null;
        }
        if (isCacheExpired(cacheEntry.timestamp)) {
            return null;
        }
        return cacheEntry.regionInfo.withCacheState(true, SOURCE_CACHE);
    }

    /**
     * A timestamp of zero or less, including the 0 default when nothing is stored, counts as
     * expired. An entry exactly 86,400,000 ms old is still valid; one millisecond later it is not.
     */
    private static boolean isCacheExpired(long timestamp) {
        return timestamp <= 0 || System.currentTimeMillis() - timestamp > GEO_CACHE_TTL_MS;
    }

    /**
     * Requires a stored key equal to the current one, a fresh timestamp and a two-character
     * country. Stored network type, local IP and source win when non-empty, otherwise the
     * snapshot's values or ACTIVE_NETWORK_IP are used. The entry is built uncached, and
     * getCachedRegion marks the copy it returns.
     */
    private static CacheEntry readPersistentCache(Context context, ActiveNetworkSnapshot snapshot) {
        if (context == null || snapshot == null || TextUtils.isEmpty(snapshot.networkKey)) {
            return null;
        }
        try {
            SharedPreferences preferences = context.getSharedPreferences(CACHE_PREFS_NAME, Context.MODE_PRIVATE);
            String cachedNetworkKey = preferences.getString(KEY_CACHE_NETWORK, null);
            long timestamp = preferences.getLong(KEY_CACHE_TIME, 0L);
            if (!TextUtils.equals(cachedNetworkKey, snapshot.networkKey) || isCacheExpired(timestamp)) {
                return null;
            }
            String countryCode = preferences.getString(KEY_CACHE_COUNTRY, null);
            if (!isValidCountryCode(countryCode)) {
                return null;
            }
            RegionInfo regionInfo = buildRegionInfo(
                    countryCode,
                    firstNotEmpty(preferences.getString(KEY_CACHE_NETWORK_TYPE, null), snapshot.networkType),
                    firstNotEmpty(preferences.getString(KEY_CACHE_LOCAL_IP, null), snapshot.localIp),
                    preferences.getString(KEY_CACHE_PUBLIC_IP, null),
                    firstNotEmpty(preferences.getString(KEY_CACHE_SOURCE, null), SOURCE_ACTIVE_NETWORK_IP),
                    false
            );
            return new CacheEntry(snapshot.networkKey, regionInfo, timestamp);
        } catch (Exception e) {
            ALog.w(TAG, "readPersistentCache failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Memory is updated before persisting, so callers on other threads see the new entry through
     * the volatile field even if the preferences write fails. The stored region is unflagged and
     * keeps its detection source.
     */
    private static void cacheRegion(Context context, ActiveNetworkSnapshot snapshot, RegionInfo regionInfo) {
        if (snapshot == null || regionInfo == null || TextUtils.isEmpty(snapshot.networkKey)) {
            return;
        }
        long timestamp = System.currentTimeMillis();
        sRegionCache = new CacheEntry(
                snapshot.networkKey,
                regionInfo.withCacheState(false, regionInfo.getDetectionSource()),
                timestamp
        );
        persistRegionCache(context, snapshot, regionInfo, timestamp);
    }

    /**
     * apply() writes to disk asynchronously; a failure to get or edit the preferences is only
     * logged.
     */
    private static void persistRegionCache(Context context, ActiveNetworkSnapshot snapshot,
                                           RegionInfo regionInfo, long timestamp) {
        if (context == null || snapshot == null || regionInfo == null) {
            return;
        }
        try {
            context.getSharedPreferences(CACHE_PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_CACHE_NETWORK, snapshot.networkKey)
                    .putString(KEY_CACHE_COUNTRY, regionInfo.getCountryCode())
                    .putString(KEY_CACHE_PUBLIC_IP, regionInfo.getPublicIp())
                    .putString(KEY_CACHE_LOCAL_IP, firstNotEmpty(regionInfo.getLocalIp(), snapshot.localIp))
                    .putString(KEY_CACHE_NETWORK_TYPE, firstNotEmpty(regionInfo.getNetworkType(), snapshot.networkType))
                    .putString(KEY_CACHE_SOURCE, regionInfo.getDetectionSource())
                    .putLong(KEY_CACHE_TIME, timestamp)
                    .apply();
        } catch (Exception e) {
            ALog.w(TAG, "persistRegionCache failed: " + e.getMessage());
        }
    }

    /**
     * Normalizes the code before comparing, so "id" and " ID " both set isInIndonesia; a null or
     * any other code sets isInOtherCountry.
     */
    private static RegionInfo buildRegionInfo(String countryCode, String networkType, String localIp,
                                              String publicIp, String detectionSource, boolean fromCache) {
        String normalizedCountryCode = normalizeCountryCode(countryCode);
        boolean isInChina = CHINA_COUNTRY_CODE.equals(normalizedCountryCode);
        boolean isInIndonesia = INDONESIA_COUNTRY_CODE.equals(normalizedCountryCode);
        boolean isInOtherCountry = !isInChina && !isInIndonesia;
        return new RegionInfo(
                isInChina,
                isInIndonesia,
                isInOtherCountry,
                normalizedCountryCode,
                networkType,
                localIp,
                publicIp,
                detectionSource,
                fromCache
        );
    }

    /**
     * The country code is null here, so readPersistentCache and isValidCountryCode would reject
     * this region if it were ever stored.
     */
    private static RegionInfo buildUnknownRegion(String networkType, String localIp) {
        return new RegionInfo(false, false, true, null, networkType, localIp, null, SOURCE_UNKNOWN, false);
    }

    private static String getNetworkType(ActiveNetworkSnapshot snapshot) {
        return snapshot == null ? NETWORK_TYPE_NONE : snapshot.networkType;
    }

    private static String getLocalIp(ActiveNetworkSnapshot snapshot) {
        return snapshot == null ? null : snapshot.localIp;
    }

    /**
     * Checks only that the string has length two, so any two characters pass.
     */
    private static boolean isValidCountryCode(String countryCode) {
        return !TextUtils.isEmpty(countryCode) && countryCode.length() == 2;
    }

    /**
     * Trims, then upper-cases with Locale.US so the result does not depend on the device language;
     * for example, " cn " becomes "CN".
     */
    private static String normalizeCountryCode(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return null;
        }
        return countryCode.trim().toUpperCase(Locale.US);
    }

    /**
     * Returns null when every value is null or empty.
     */
    private static String firstNotEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Prefers the SIM operator, then the registered network operator. Strings shorter than three
     * characters are rejected so the MCC prefix checks see a full code. A missing permission or
     * any other failure returns null.
     */
    private static String getSimOperator(Context context) {
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return null;
            }

            String simOperator = telephonyManager.getSimOperator();
            if (!TextUtils.isEmpty(simOperator) && simOperator.length() >= 3) {
                return simOperator;
            }

            String networkOperator = telephonyManager.getNetworkOperator();
            if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() >= 3) {
                return networkOperator;
            }
            return null;
        } catch (SecurityException e) {
            ALog.w(TAG, "getSimOperator permission denied");
            return null;
        } catch (Exception e) {
            ALog.w(TAG, "getSimOperator failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * True when the country is CN, the language is zh, or the locale string contains "CN" or "zh"
     * in any case; for example, zh_TW matches through its language.
     */
    private static boolean isSystemLocaleChina() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        String language = locale.getLanguage();
        String localeString = locale.toString();
        return CHINA_COUNTRY_CODE.equalsIgnoreCase(country)
                || "zh".equalsIgnoreCase(language)
                || localeString.toUpperCase(Locale.US).contains(CHINA_COUNTRY_CODE)
                || localeString.toLowerCase(Locale.US).contains("zh");
    }

    /**
     * Matches any default time zone ID containing one of the three Indonesian zone names.
     */
    private static boolean isInIndonesiaTimeZone() {
        String timeZoneId = TimeZone.getDefault().getID();
        return timeZoneId.contains("Asia/Jakarta")
                || timeZoneId.contains("Asia/Makassar")
                || timeZoneId.contains("Asia/Jayapura");
    }

    /**
     * 优先回调缓存结果；无可用网络或同一网络刷新被节流时，直接回调 SIM / 语言 / 时区降级结果，
     * 否则在后台查询公网 IP 所在地区。
     */
    public static void detectRegionAsync(Context context, final RegionDetectionCallback callback) {
        // A null context skips both the snapshot and the cache, and the caller receives
        // RegionInfo.unknown().
        Context appContext = context == null ? null : context.getApplicationContext();
        ActiveNetworkSnapshot snapshot = appContext == null
                ? null
                : getActiveNetworkSnapshot(appContext);
        RegionInfo cachedRegion = appContext == null
                ? null
                : getCachedRegion(appContext, snapshot);
        // A fresh cache hit is answered without starting a refresh.
        if (cachedRegion != null) {
            postRegionDetected(callback, cachedRegion);
            return;
        }

        if (appContext == null) {
            postRegionDetected(callback, RegionInfo.unknown());
            return;
        }

        // Built on the caller's thread. It is the immediate answer when no query runs, and the
        // posted result when the query finds no country.
        final RegionInfo fallbackRegion = buildFallbackRegion(appContext, snapshot);
        if (snapshot == null || !snapshot.hasUsableNetwork()) {
            postRegionDetected(callback, fallbackRegion);
            return;
        }

        // When throttled, the caller still receives the fallback rather than an error.
        if (!tryAcquireAsyncRefresh(snapshot.networkKey)) {
            postRegionDetected(callback, fallbackRegion);
            return;
        }

        final ActiveNetworkSnapshot snapshotForRefresh = snapshot;
        final Context contextForRefresh = appContext;
        // On success it builds an ACTIVE_NETWORK_IP region and caches it under the snapshot's key.
        // Otherwise the fallback is posted and nothing is cached, so a later call can retry once
        // the debounce has passed.
        REGION_REFRESH_EXECUTOR.execute(() -> {
            RegionInfo resultRegion = fallbackRegion;
            try {
                GeoApiResult geoResult = getCountryByActiveNetworkInternal(snapshotForRefresh.network);
                if (geoResult != null && isValidCountryCode(geoResult.countryCode)) {
                    resultRegion = buildActiveNetworkRegion(snapshotForRefresh, geoResult);
                    cacheRegion(contextForRefresh, snapshotForRefresh, resultRegion);
                }
                postRegionDetected(callback, resultRegion);
            } catch (Exception e) {
                postDetectionFailed(callback, e);
            } finally {
                // Released in finally, so a refresh that throws does not block later ones.
                releaseAsyncRefresh(snapshotForRefresh.networkKey);
            }
        });
    }

    private static RegionInfo buildActiveNetworkRegion(ActiveNetworkSnapshot snapshot, GeoApiResult geoResult) {
        return buildRegionInfo(
                geoResult.countryCode,
                snapshot.networkType,
                snapshot.localIp,
                geoResult.publicIp,
                SOURCE_ACTIVE_NETWORK_IP,
                false
        );
    }

    /**
     * Refuses while any refresh is in flight, and refuses the same key within 5 s of its last
     * accepted start. For example, if key A starts at t=0 and ends at 1 s, A is refused at 3 s and
     * allowed at 6 s, while key B is allowed at 3 s. An accepted call records its key and start
     * time.
     */
    private static boolean tryAcquireAsyncRefresh(String networkKey) {
        synchronized (ASYNC_REFRESH_LOCK) {
            long now = System.currentTimeMillis();
            boolean sameNetwork = TextUtils.equals(sLastAsyncRefreshNetworkKey, networkKey);
            if (sAsyncRefreshInFlight && sameNetwork) {
                return false;
            }
            if (sameNetwork && now - sLastAsyncRefreshTimestamp < ASYNC_REFRESH_DEBOUNCE_MS) {
                return false;
            }
            if (sAsyncRefreshInFlight) {
                return false;
            }
            sAsyncRefreshInFlight = true;
            sLastAsyncRefreshNetworkKey = networkKey;
            sLastAsyncRefreshTimestamp = now;
            return true;
        }
    }

    /**
     * Clears only the in-flight flag; the last key and timestamp stay, so the same-network
     * debounce still applies after the refresh ends.
     */
    private static void releaseAsyncRefresh(String networkKey) {
        synchronized (ASYNC_REFRESH_LOCK) {
            sAsyncRefreshInFlight = false;
        }
    }

    /**
     * A null callback drops the result. Otherwise delivery is always posted, never run inline,
     * even when called from the main thread.
     */
    private static void postRegionDetected(RegionDetectionCallback callback, RegionInfo regionInfo) {
        if (callback == null) {
            return;
        }
        MAIN_HANDLER.post(() -> callback.onRegionDetected(regionInfo));
    }

    private static void postDetectionFailed(RegionDetectionCallback callback, Throwable throwable) {
        if (callback == null) {
            return;
        }
        MAIN_HANDLER.post(() -> callback.onDetectionFailed(throwable));
    }
}
