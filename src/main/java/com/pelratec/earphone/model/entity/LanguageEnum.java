/*
 * Lists the selectable app languages, each with a position index, a language code and a native
 * display name, with a follow-system entry at position -1. Lookup goes by position, and a separate
 * check accepts language codes, including two older aliases.
 */
package com.pelratec.earphone.model.entity;

import java.util.Arrays;
import java.util.List;

public enum LanguageEnum {
    LanguageEnumFOLLOW_SYSTEM(-1, "system", ""),
    LanguageEnumZH(0, "zh", "中文"),
    LanguageEnumEN(1, "en", "English"),
    LanguageEnumES(2, "es", "Español"),
    LanguageEnumID(3, "id", "Indonesia"),
    LanguageEnumEU(4, "ru", "Русский"),
    LanguageEnumHE(5, "he", "עברית");

    /**
     * Holds all seven constants in declaration order. getSettingOptions returns this same
     * fixed-size list, so add or remove on it throws.
     */
    private static final List<LanguageEnum> SETTING_OPTIONS = Arrays.asList(
            LanguageEnumFOLLOW_SYSTEM,
            LanguageEnumZH,
            LanguageEnumEN,
            LanguageEnumES,
            LanguageEnumID,
            LanguageEnumEU,
            LanguageEnumHE
    );

    public final String id;
    public final String desc;
    public final int position;

    LanguageEnum(int position,String id, String desc) {
        this.id = id;
        this.desc = desc;
        this.position = position;
    }

    /**
     * 是否是跟随系统
     */
    public boolean isFollowSystem() {
        return this == LanguageEnumFOLLOW_SYSTEM;
    }

    /**
     * 获取设置页面可用的语言选项
     *
     * @return 语言选项列表
     */
    public static List<LanguageEnum> getSettingOptions() {
        return SETTING_OPTIONS;
    }

    /**
     * 根据 position 返回 LanguageEnum，找不到时返回跟随系统
     *
     * @param index 位置
     * @return 对应的 LanguageEnum
     */
    public static LanguageEnum fromPosition(int index) {
        // Linear search over values(): index 4 gives LanguageEnumEU (code "ru"), while an unknown
        // index such as 9 falls back to follow-system.
        for (LanguageEnum le : LanguageEnum.values()) {
            if (le.position == index) {
                return le;
            }
        }
        return LanguageEnumFOLLOW_SYSTEM;
    }

    public static boolean isSupportedLanguage(String languageId) {
        // Null and "system" both return false, because none of these equals checks matches them.
        return (LanguageEnumZH.id.equals(languageId) ||
                LanguageEnumEN.id.equals(languageId) ||
                LanguageEnumES.id.equals(languageId) ||
                LanguageEnumID.id.equals(languageId) ||
                "in".equals(languageId) ||  // 旧值，兼容
                LanguageEnumEU.id.equals(languageId) ||
                LanguageEnumHE.id.equals(languageId) ||
                "iw".equals(languageId));
    }
}
