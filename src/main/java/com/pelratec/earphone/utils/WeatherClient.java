/*
 * Fetches a four-day forecast from the Open-Meteo forecast endpoint and turns it into localized
 * daily entries. get4DayForecast builds the query and enqueues it on OkHttp. The background
 * callback either reports an HTTP or network failure, or hands the body to parse. parse reads the
 * parallel daily arrays, converts each weather code with mapWeatherCode and looks up a description
 * in WeatherI18n. Results and errors are reposted through a main-looper Handler, and the
 * translation table is static and filled once when the class initializes.
 */
package com.pelratec.earphone.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 天气客户端（Open-Meteo）
 * 提供：未来4天天气预报
 * 气象条件：映射为 0~13 整数（int）
 * 带 i18n 天气描述
 */
public class WeatherClient {

    /* ==================== 国际化描述 ==================== */
    public static class WeatherI18n {
        /**
         * getText uses these language keys; a caller's langCode must equal one of these strings
         * exactly (lower case, underscore form) to get its translation, otherwise English text is
         * returned.
         */
        public static final String LANG_ZH_CN = "zh_cn";
        public static final String LANG_ZH_TW = "zh_tw";
        public static final String LANG_EN    = "en";
        public static final String LANG_JA    = "ja";
        public static final String LANG_KO    = "ko";
        public static final String LANG_FR    = "fr";
        public static final String LANG_DE    = "de";
        public static final String LANG_ES    = "es";
        public static final String LANG_RU    = "ru";
        public static final String LANG_PT    = "pt";
        public static final String LANG_IT    = "it";

        /**
         * Keyed first by local weather type (0 to 13), then by language key; it is written only by
         * the static block through put and only read afterwards.
         */
        private static final Map<Integer, Map<String, String>> map = new HashMap<>();

        static {
            // 阴 0
            put(0, LANG_ZH_CN, "阴"); put(0, LANG_ZH_TW, "陰");
            // Each of the fourteen types receives the same eleven language keys, so the English
            // entry that getText falls back to exists for every type from 0 to 13.
            put(0, LANG_EN, "Cloudy"); put(0, LANG_JA, "曇り"); put(0, LANG_KO, "흐림");
            put(0, LANG_FR, "Nuageux"); put(0, LANG_DE, "Bewölkt"); put(0, LANG_ES, "Nublado");
            put(0, LANG_RU, "Облачно"); put(0, LANG_PT, "Nublado"); put(0, LANG_IT, "Nuvoloso");

            // 晴 1
            put(1, LANG_ZH_CN, "晴"); put(1, LANG_ZH_TW, "晴");
            put(1, LANG_EN, "Sunny"); put(1, LANG_JA, "晴れ"); put(1, LANG_KO, "맑음");
            put(1, LANG_FR, "Ensoleillé"); put(1, LANG_DE, "Sonnig"); put(1, LANG_ES, "Soleado");
            put(1, LANG_RU, "Солнечно"); put(1, LANG_PT, "Ensolarado"); put(1, LANG_IT, "Soleggiato");

            // 多云 2
            put(2, LANG_ZH_CN, "多云"); put(2, LANG_ZH_TW, "多雲");
            put(2, LANG_EN, "Partly Cloudy"); put(2, LANG_JA, "晴れ時々曇り"); put(2, LANG_KO, "구름조금");
            put(2, LANG_FR, "Partiellement nuageux"); put(2, LANG_DE, "Teilweise bewölkt"); put(2, LANG_ES, "Parcialmente nublado");
            put(2, LANG_RU, "Переменная облачность"); put(2, LANG_PT, "Parcialmente nublado"); put(2, LANG_IT, "Parzialmente nuvoloso");

            // 阵雨 3
            put(3, LANG_ZH_CN, "阵雨"); put(3, LANG_ZH_TW, "陣雨");
            put(3, LANG_EN, "Shower"); put(3, LANG_JA, "にわか雨"); put(3, LANG_KO, "소나기");
            put(3, LANG_FR, "Averse"); put(3, LANG_DE, "Schauer"); put(3, LANG_ES, "Chubascos");
            put(3, LANG_RU, "Ливневый дождь"); put(3, LANG_PT, "Chuva rápida"); put(3, LANG_IT, "Rovescio");

            // 雷阵雨 4
            put(4, LANG_ZH_CN, "雷阵雨"); put(4, LANG_ZH_TW, "雷陣雨");
            put(4, LANG_EN, "Thunder Shower"); put(4, LANG_JA, "雷を伴うにわか雨"); put(4, LANG_KO, "천둥소나기");
            put(4, LANG_FR, "Averse orageuse"); put(4, LANG_DE, "Gewitterschauer"); put(4, LANG_ES, "Chubascos con truenos");
            put(4, LANG_RU, "Ливень с грозой"); put(4, LANG_PT, "Chuva com trovoadas"); put(4, LANG_IT, "Rovescio con tuoni");

            // 雷雨 5
            put(5, LANG_ZH_CN, "雷雨"); put(5, LANG_ZH_TW, "雷雨");
            put(5, LANG_EN, "Thunderstorm"); put(5, LANG_JA, "雷雨"); put(5, LANG_KO, "천둥번개");
            put(5, LANG_FR, "Orage"); put(5, LANG_DE, "Gewitter"); put(5, LANG_ES, "Tormenta");
            put(5, LANG_RU, "Гроза"); put(5, LANG_PT, "Trovoada"); put(5, LANG_IT, "Temporale");

            // 大雨 6
            put(6, LANG_ZH_CN, "大雨"); put(6, LANG_ZH_TW, "大雨");
            put(6, LANG_EN, "Heavy Rain"); put(6, LANG_JA, "大雨"); put(6, LANG_KO, "호우");
            put(6, LANG_FR, "Pluie forte"); put(6, LANG_DE, "Starker Regen"); put(6, LANG_ES, "Lluvia fuerte");
            put(6, LANG_RU, "Сильный дождь"); put(6, LANG_PT, "Chuva forte"); put(6, LANG_IT, "Pioggia forte");

            // 中雨 7
            put(7, LANG_ZH_CN, "中雨"); put(7, LANG_ZH_TW, "中雨");
            put(7, LANG_EN, "Moderate Rain"); put(7, LANG_JA, "中雨"); put(7, LANG_KO, "중비");
            put(7, LANG_FR, "Pluie modérée"); put(7, LANG_DE, "Mäßiger Regen"); put(7, LANG_ES, "Lluvia moderada");
            put(7, LANG_RU, "Умеренный дождь"); put(7, LANG_PT, "Chuva moderada"); put(7, LANG_IT, "Pioggia moderata");

            // 小雨 8
            put(8, LANG_ZH_CN, "小雨"); put(8, LANG_ZH_TW, "小雨");
            put(8, LANG_EN, "Light Rain"); put(8, LANG_JA, "小雨"); put(8, LANG_KO, "가벼운 비");
            put(8, LANG_FR, "Pluie légère"); put(8, LANG_DE, "Leichter Regen"); put(8, LANG_ES, "Lluvia ligera");
            put(8, LANG_RU, "Легкий дождь"); put(8, LANG_PT, "Chuva fraca"); put(8, LANG_IT, "Pioggia leggera");

            // 大雪 9
            put(9, LANG_ZH_CN, "大雪"); put(9, LANG_ZH_TW, "大雪");
            put(9, LANG_EN, "Heavy Snow"); put(9, LANG_JA, "大雪"); put(9, LANG_KO, "대설");
            put(9, LANG_FR, "Neige forte"); put(9, LANG_DE, "Starker Schnee"); put(9, LANG_ES, "Nieve fuerte");
            put(9, LANG_RU, "Сильный снег"); put(9, LANG_PT, "Neve forte"); put(9, LANG_IT, "Neve forte");

            // 中雪 10
            put(10, LANG_ZH_CN, "中雪"); put(10, LANG_ZH_TW, "中雪");
            put(10, LANG_EN, "Moderate Snow"); put(10, LANG_JA, "中雪"); put(10, LANG_KO, "중설");
            put(10, LANG_FR, "Neige modérée"); put(10, LANG_DE, "Mäßiger Schnee"); put(10, LANG_ES, "Nieve moderada");
            put(10, LANG_RU, "Умеренный снег"); put(10, LANG_PT, "Neve moderada"); put(10, LANG_IT, "Neve moderata");

            // 小雪 11
            put(11, LANG_ZH_CN, "小雪"); put(11, LANG_ZH_TW, "小雪");
            put(11, LANG_EN, "Light Snow"); put(11, LANG_JA, "小雪"); put(11, LANG_KO, "가벼운 눈");
            put(11, LANG_FR, "Neige légère"); put(11, LANG_DE, "Leichter Schnee"); put(11, LANG_ES, "Nieve ligera");
            put(11, LANG_RU, "Легкий снег"); put(11, LANG_PT, "Neve fraca"); put(11, LANG_IT, "Neve leggera");

            // 雾 12
            put(12, LANG_ZH_CN, "雾"); put(12, LANG_ZH_TW, "霧");
            put(12, LANG_EN, "Fog"); put(12, LANG_JA, "霧"); put(12, LANG_KO, "안개");
            put(12, LANG_FR, "Brouillard"); put(12, LANG_DE, "Nebel"); put(12, LANG_ES, "Niebla");
            put(12, LANG_RU, "Туман"); put(12, LANG_PT, "Nevoeiro"); put(12, LANG_IT, "Nebbia");

            // 霾 13
            put(13, LANG_ZH_CN, "霾"); put(13, LANG_ZH_TW, "霾");
            put(13, LANG_EN, "Haze"); put(13, LANG_JA, "もや"); put(13, LANG_KO, "연무");
            put(13, LANG_FR, "Brume"); put(13, LANG_DE, "Dunst"); put(13, LANG_ES, "Bruma");
            put(13, LANG_RU, "Дымка"); put(13, LANG_PT, "Névoa"); put(13, LANG_IT, "Nebbia");
        }

        /**
         * computeIfAbsent creates the inner language map the first time a type is seen, and later
         * calls for that type add to it; a repeated type and language pair would overwrite the
         * earlier text.
         */
        private static void put(int type, String lang, String text) {
            map.computeIfAbsent(type, k -> new HashMap<>()).put(lang, text);
        }

        /**
         * Returns "Unknown" only when weatherType has no entry, that is, outside 0 to 13. For a
         * known type, an unlisted language falls back to English, including a null langCode:
         * getText(8, "nl") gives "Light Rain", while getText(8, "ja") gives "小雨".
         */
        public static String getText(int weatherType, String langCode) {
            Map<String, String> langMap = map.get(weatherType);
            if (langMap == null) return "Unknown";
            return langMap.getOrDefault(langCode, langMap.get(LANG_EN));
        }
    }

    /* ==================== 请求结果 DTO ==================== */

    public static class DayWeather {
        /**
         * One forecast day: date is the string from the response's daily time array, weatherType
         * is the local 0 to 13 code, and weatherText is its translation in the requested language.
         */
        public static class Daily {
            public String date;
            public double tempMax;
            public double tempMin;
            /**
             * Filled from the daily mean temperature array rather than from the current_weather
             * block, so each of the four days carries its own value.
             */
            public double tempCurrent;
            public int weatherType;
            public String weatherText;
        }
        /**
         * parse fills it with exactly four entries, in the index order of the response's arrays.
         */
        public List<Daily> dailyList;
    }

    /**
     * For a request that reaches OkHttp, exactly one of these methods is invoked, and always on
     * the main thread through the handler.
     */
    public interface WeatherCallback {
        void onWeatherSuccess(DayWeather result);
        void onWeatherError(String errMsg);
    }

    /* ==================== 请求实现 ==================== */

    private static final String URL = System.getProperty("earphone.weather_url", "https://api.open-meteo.com/v1/forecast");
    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();
    /**
     * Bound to the main looper; postSuccess and postError use it to move callbacks off OkHttp's
     * worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 获取未来4天天气预报，天气描述支持11种语言（国际化）
     * 回调在主线程执行
     */
    public void get4DayForecast(double lat, double lon, String langCode, WeatherCallback cb) {
        // URL comes from the earphone.weather_url system property, read once when the class loads,
        // with the Open-Meteo endpoint as default. HttpUrl.parse returns null for a string it
        // cannot parse, which would make this line throw before any request is sent, so the
        // callback would not be called. forecast_days=4 matches the fixed loop count in parse.
        HttpUrl url = HttpUrl.parse(URL).newBuilder()
                .addQueryParameter("latitude", String.valueOf(lat))
                .addQueryParameter("longitude", String.valueOf(lon))
                .addQueryParameter("current_weather", "true")
                .addQueryParameter("daily", "temperature_2m_max,temperature_2m_min,temperature_2m_mean,weathercode")
                .addQueryParameter("timezone", "auto")
                .addQueryParameter("forecast_days", "4")
                .build();

        Request req = new Request.Builder().url(url).build();

        // enqueue returns at once; the methods below run on an OkHttp worker thread, which is why
        // every outcome goes through postSuccess or postError.
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(cb, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response res) throws IOException {
                // A non-2xx status is reported as, for example, "HTTP 500" without reading the
                // body.
                if (!res.isSuccessful()) {
                    postError(cb, "HTTP " + res.code());
                    return;
                }
                // Any exception from reading the body or from parse is turned into a "Parse error:
                // ..." message instead of escaping the worker thread. Examples are a missing daily
                // object, a null array element, or an array shorter than four entries.
                try {
                    DayWeather result = parse(res.body().string(), langCode);
                    postSuccess(cb, result);
                } catch (Exception e) {
                    postError(cb, "Parse error: " + e.getMessage());
                }
            }
        });
    }

    /* ==================== 私有工具 ==================== */

    private DayWeather parse(String json, String langCode) {
        DayWeather result = new DayWeather();

        // Reads the body as a generic tree rather than binding it to DayWeather, because the
        // response holds one array per field and these must be combined by index.
        JsonObject root = gson.fromJson(json, JsonObject.class);
        JsonObject daily = root.getAsJsonObject("daily");

        // Element i of each array describes the same day. getAsJsonArray returns null for an
        // absent key, so the first get in the loop would throw a NullPointerException that
        // onResponse reports as a parse error.
        JsonArray timeArr    = daily.getAsJsonArray("time");
        JsonArray maxArr     = daily.getAsJsonArray("temperature_2m_max");
        JsonArray minArr     = daily.getAsJsonArray("temperature_2m_min");
        JsonArray meanArr = daily.getAsJsonArray("temperature_2m_mean");
        JsonArray codeArr    = daily.getAsJsonArray("weathercode");

        List<DayWeather.Daily> list = new ArrayList<>();

        // 固定取4天
        for (int i = 0; i < 4; i++) {
            DayWeather.Daily d = new DayWeather.Daily();
            d.date        = timeArr.get(i).getAsString();
            d.tempMax     = maxArr.get(i).getAsDouble();
            d.tempMin     = minArr.get(i).getAsDouble();
            d.tempCurrent = meanArr.get(i).getAsDouble();

            // Example: code 63 falls in 61 to 65 and becomes type 7, which with langCode "de"
            // gives "Mäßiger Regen".
            int code = codeArr.get(i).getAsInt();
            d.weatherType = mapWeatherCode(code);
            d.weatherText = WeatherI18n.getText(d.weatherType, langCode);

            list.add(d);
        }

        result.dailyList = list;
        return result;
    }

    private void postSuccess(WeatherCallback cb, DayWeather w) {
        // The lambda captures cb and w, so the callback runs later on the main thread with the
        // object that was built on the worker thread.
        handler.post(() -> cb.onWeatherSuccess(w));
    }

    private void postError(WeatherCallback cb, String msg) {
        handler.post(() -> cb.onWeatherError(msg));
    }

    /**
     * 将 Open-Meteo 天气码映射为本地天气类型
     * 0=阴 / 1=晴 / 2=多云 / 3=阵雨
     * 4=雷阵雨 / 5=雷雨 / 6=大雨 / 7=中雨
     * 8=小雨 / 9=大雪 / 10=中雪 / 11=小雪
     * 12=雾 / 13=霾
     */
    private int mapWeatherCode(int code) {
        // Checks run in order and their ranges do not overlap, so exactly one branch or the
        // default decides. Every value returned is a key in WeatherI18n's table, so parsed data
        // never gets "Unknown" as text. Examples: 2 returns 2 (Partly Cloudy), and 96 returns 5
        // (Thunderstorm).
        if (code == 0) return 1;                    // 晴
        if (code == 1 || code == 2 || code == 3) return 2;  // 多云
        if (code == 45 || code == 48) return 12;     // 雾
        if (code >= 51 && code <= 55) return 8;      // 小雨
        if (code >= 61 && code <= 65) return 7;      // 中雨
        if (code >= 71 && code <= 75) return 11;     // 小雪
        if (code >= 80 && code <= 82) return 3;      // 阵雨
        if (code >= 95 && code <= 99) return 5;      // 雷雨

        // Any code outside the listed values and ranges, for example 77 or 85, falls through to
        // type 0 (Cloudy).
        return 0; // 阴（默认）
    }
}
