/*
 * Guesses whether the device is in China by checking the default locale's country, then the SIM
 * country, then the network country. It returns true at the first value equal to "CN" ignoring
 * case. checkCountryUsage prints one of two fixed messages to standard output based on that
 * result.
 */
package com.pelratec.earphone.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class CountryCheck {

    /**
     * 检查用户是否在中国。
     *
     * @param context 应用程序的 Context。
     * @return 如果用户在中国，则为 true；否则为 false。
     */
    public static boolean isUserInChina(Context context) {
        // 1. 尝试从 Locale 获取国家代码
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        if (country.equalsIgnoreCase("CN")) {
            return true;
        }

        // 2. 尝试从 TelephonyManager 获取网络国家代码或 SIM 卡国家代码
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service only the locale is checked.
        if (telephonyManager != null) {
            // 获取 SIM 卡所属国家代码
            String simCountryIso = telephonyManager.getSimCountryIso();
            // An empty ISO code, returned when there is no SIM or network, does not match.
            if (simCountryIso != null && simCountryIso.equalsIgnoreCase("CN")) {
                return true;
            }

            // 获取网络所属国家代码
            String networkCountryIso = telephonyManager.getNetworkCountryIso();
            if (networkCountryIso != null && networkCountryIso.equalsIgnoreCase("CN")) {
                return true;
            }
        }

        // Reached only when no source matched.
        return false;
    }

    /**
     * 检查用户所在国家并输出相应提示信息。
     *
     * @param context 应用程序的 Context。
     */
    public static void checkCountryUsage(Context context) {
        // Prints the first message and returns when the check is true; otherwise it prints the
        // second.
        if (isUserInChina(context)) {
            System.out.println("\u8be5\u5e94\u7528\u7a0b\u5e8f\u4e0d\u5141\u8bb8\u5728\u4e2d\u56fd\u4f7f\u7528\u3002");
            return;
        }
        System.out.println("\u6b22\u8fce\u4f7f\u7528\u8be5\u5e94\u7528\u7a0b\u5e8f\uff01");
    }
}
