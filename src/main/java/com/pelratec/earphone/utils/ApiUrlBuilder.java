package com.pelratec.earphone.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Appends URL-encoded query parameters to a base URL.
 */
public final class ApiUrlBuilder {

    private ApiUrlBuilder() {
    }

    /**
     * A null value is sent as an empty parameter; a base that already has a query gets "&amp;".
     */
    public static String buildUrlWithParams(String baseUrl, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return baseUrl;
        }
        StringBuilder sb = new StringBuilder(baseUrl);
        // The first parameter takes '?' unless the base already has one, and every later one takes
        // '&': base "a?x=1" with {b=2} gives "a?x=1&b=2".
        char sep = baseUrl.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            sep = '&';
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            // A null value becomes "key=" with nothing after it. UTF-8 is always supported by the
            // Java platform, so the catch does not fire in practice.
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
