package com.pelratec.earphone.utils;

import java.util.regex.Pattern;

/**
 * Input checks of the login and register forms. Phone numbers are mainland mobiles, since the
 * forms send them with the fixed area code +86.
 */
public class RegexUtils {

    /**
     * Eleven digits with no "+86", spaces or dashes: a leading 1, a second digit of 3 to 9, then
     * nine more.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * Labels cannot start or end with '-', and the top-level domain must be at least two letters.
     */
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");
    private static final Pattern CODE4 = Pattern.compile("^\\d{4}$");

    private static boolean matches(Pattern pattern, String input) {
        // A null input never matches.
        return input != null && pattern.matcher(input).matches();
    }

    public static boolean isMobile(String input) {
        return matches(MOBILE, input);
    }

    public static boolean isEmail(String input) {
        return matches(EMAIL, input);
    }

    /** A four-digit verification code. */
    public static boolean isCode4(String input) {
        return matches(CODE4, input);
    }
}
