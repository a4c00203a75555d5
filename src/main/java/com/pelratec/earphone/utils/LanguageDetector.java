/*
 * Guesses a language code for a piece of text in two stages, using lookup tables built once in a
 * static initializer. detect trims the input and first asks detectByUnicode, which counts how many
 * of the first 100 chars fall inside each code's script ranges and returns the top code; ties go
 * to the code that scored first. Only when no char hits any range and the trimmed text has at
 * least 3 chars does detectByKeywords run. It lowercases the text, splits it into runs of letters
 * and scores each code's keyword list by whole-word and substring hits. The other public methods
 * map codes to native display names, expose the code table, run detect over a list and print
 * sample results from main.
 */
package com.pelratec.earphone.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 语种检测工具类
 * 
 * 基于 Unicode 范围和常见词特征的混合检测方案
 * 不依赖外部库，纯 Java 实现，轻量且离线可用
 */
public class LanguageDetector {

    // 语言代码列表
    private static final String[] LANGUAGE_CODES = {
        // 亚洲语言
        "zh", "zh-Hans", "zh-Hant", "ja", "ko", "th", "vi", "id", "ms", "fil",
        "my", "km", "lo", "mn", "ka", "hy", "am", "ti", "ne", "si",
        // 欧洲语言
        "en", "es", "fr", "de", "it", "pt", "nl", "pl", "sv", "da",
        "no", "fi", "cs", "hu", "ro", "sk", "sl", "hr", "bs", "sr",
        "mk", "bg", "el", "lt", "lv", "et", "is", "ga", "mt", "cy",
        "ru", "uk", "be", "bg", "sr", "hr", "sl", "mk", "cs", "sk",
        // 中东语言
        "ar", "fa", "he", "tr", "ur", "ku", "ps", "sd", "ug",
        "kk", "ky", "uz", "tk", "tg", "az",
        // 南亚语言
        "hi", "bn", "pa", "te", "ta", "mr", "gu", "kn", "ml", "or",
        "as", "mai", "si", "ne", "dz",
        // 非洲语言
        "sw", "am", "ha", "yo", "ig", "zu", "xh", "af", "st", "tn",
        // 其他
        "eo", "ia", "la", "co", "fy"
    };

    // 常见语言关键词映射（用于基于词汇的检测）
    private static final Map<String, String[]> LANGUAGE_KEYWORDS = new HashMap<>();

    // Unicode 范围映射（用于基于字符的检测）
    private static final Map<String, int[][]> UNICODE_RANGES = new LinkedHashMap<>();

    // 最小文本长度（太短的文本无法准确检测）
    private static final int MIN_CONFIDENT_TEXT_LENGTH = 3;

    // 关键词最小匹配分数（确保"the"、"you"等常见词能被检测）
    private static final int MIN_KEYWORD_SCORE = 5;

    // 默认语言（无法检测时返回）
    private static final String UNKNOWN_LANGUAGE = "unknown";

    static {
        // Runs once when the class is first used, so both lookup maps are filled before any detect
        // call; no other method in the class writes to them.
        initKeywords();
        initUnicodeRanges();
    }

    /**
     * 初始化语言关键词
     * 每个语言选取若干高频核心词，作为语种检测的关键特征
     */
    private static void initKeywords() {
        // 英语 - 常见功能词
        LANGUAGE_KEYWORDS.put("en", new String[]{
            "the", "and", "you", "that", "was", "for", "are", "with", "his", "they",
            "this", "have", "from"});

        // 中文 - 常见助词、连词（字符级，无需空格分词）
        LANGUAGE_KEYWORDS.put("zh", new String[]{
            "的", "了", "在", "是", "我", "有", "和", "就", "人", "都",
            "一", "不", "大"});

        // Every keyword here, like every entry in the zh list above, is a single char, and
        // detectByKeywords skips keywords shorter than 2, so zh, zh-Hans and zh-Hant never score
        // in the keyword stage and are reached only through the Unicode ranges.
        LANGUAGE_KEYWORDS.put("zh-Hans", new String[]{
            "的", "了", "在", "是", "我", "有", "和", "就", "人", "都"});

        LANGUAGE_KEYWORDS.put("zh-Hant", new String[]{
            "的", "了", "在", "是", "我", "有", "和", "就", "人", "都"});

        // 日语 - 助词和常见词汇
        LANGUAGE_KEYWORDS.put("ja", new String[]{
            "の", "に", "を", "た", "が", "で", "と", "は", "し", "て",
            "です", "ます", "ない"});

        // 韩语 - 助词和常见词汇
        LANGUAGE_KEYWORDS.put("ko", new String[]{
            "이", "가", "을", "를", "은", "는", "에", "에서", "의", "으로",
            "로", "이다", "입니다"});

        // 西班牙语 - 常见词
        LANGUAGE_KEYWORDS.put("es", new String[]{
            "el", "la", "que", "y", "en", "los", "del", "se", "las", "por",
            "un", "para", "con"});

        // 法语 - 常见词
        LANGUAGE_KEYWORDS.put("fr", new String[]{
            "le", "de", "et", "la", "les", "des", "en", "un", "du", "une",
            "que", "est", "pour"});

        // 德语 - 常见词
        LANGUAGE_KEYWORDS.put("de", new String[]{
            "der", "die", "das", "und", "in", "den", "von", "zu", "mit", "sich",
            "nicht", "auf", "für"});

        // 意大利语 - 常见词
        LANGUAGE_KEYWORDS.put("it", new String[]{
            "il", "la", "e", "di", "che", "in", "non", "per", "una", "con",
            "del", "alla", "della"});

        // 葡萄牙语 - 常见词
        LANGUAGE_KEYWORDS.put("pt", new String[]{
            "o", "a", "e", "de", "do", "da", "em", "um", "para", "com",
            "que", "não", "se"});

        // 俄语 - 常见词
        LANGUAGE_KEYWORDS.put("ru", new String[]{
            "и", "в", "не", "на", "я", "что", "он", "с", "это", "к",
            "у", "все", "по"});

        // 阿拉伯语 - 常见词
        LANGUAGE_KEYWORDS.put("ar", new String[]{
            "في", "من", "على", "أن", "ما", "إلى", "هذا", "هل",
            "أو", "لا", "كان", "إذا", "مع"});

        // 印地语 - 常见词
        LANGUAGE_KEYWORDS.put("hi", new String[]{
            "के", "की", "में", "है", "और", "से", "एक", "नहीं", "को", "यह",
            "था", "कर", "हो"});

        // 孟加拉语 - 常见词
        LANGUAGE_KEYWORDS.put("bn", new String[]{
            "এবং", "হয়", "যে", "কি", "না", "এর", "সে", "এক", "আমি", "তিনি",
            "করতে", "হবে", "এই"});

        // 泰语 - 常见词（泰语使用 Unicode 检测为主，关键词辅助）
        LANGUAGE_KEYWORDS.put("th", new String[]{
            "และ", "ที่", "ใน", "เป็น", "ไม่", "กับ", "นี้", "ได้", "ให้", "จะ", "ไป", "มา", "เขา"});

        // 越南语 - 常见词（提高检测准确性）
        LANGUAGE_KEYWORDS.put("vi", new String[]{
            "và", "của", "trong", "là", "không", "với", "này", "được", "cho", "sẽ", "có", "như", "khi"});

        // 印尼语 - 常见词
        LANGUAGE_KEYWORDS.put("id", new String[]{
            "dan", "dalam", "adalah", "tidak", "dengan", "ini", "yang", "untuk", "akan", "pada",
            "atau", "juga", "dari"});

        // 土耳其语 - 常见词
        LANGUAGE_KEYWORDS.put("tr", new String[]{
            "ve", "bir", "bu", "ile", "için", "olan", "da", "de", "gibi", "kadar",
            "daha", "ama", "en"});

        // 荷兰语 - 常见词
        LANGUAGE_KEYWORDS.put("nl", new String[]{
            "de", "en", "van", "het", "een", "te", "dat", "die", "in", "op",
            "voor", "met", "zijn"});

        // 波兰语 - 常见词
        LANGUAGE_KEYWORDS.put("pl", new String[]{
            "i", "w", "nie", "na", "się", "do", "jest", "co", "jak", "to",
            "że", "o", "po"});

        // 瑞典语 - 常见词
        LANGUAGE_KEYWORDS.put("sv", new String[]{
            "och", "det", "att", "i", "en", "av", "är", "som", "för", "på",
            "med", "han", "om"});

        // 希腊语 - 常见词
        LANGUAGE_KEYWORDS.put("el", new String[]{
            "και", "το", "της", "του", "να", "με", "σε", "που", "από", "για",
            "είναι", "ότι", "έχει"});

        // 捷克语 - 常见词
        LANGUAGE_KEYWORDS.put("cs", new String[]{
            "a", "se", "na", "je", "v", "to", "že", "s", "z", "o",
            "pro", "jsem", "by"});

        // 匈牙利语 - 常见词
        LANGUAGE_KEYWORDS.put("hu", new String[]{
            "és", "a", "az", "hogy", "nem", "egy", "meg", "is", "jó", "van",
            "mint", "minden", "ki"});

        // 罗马尼亚语 - 常见词
        LANGUAGE_KEYWORDS.put("ro", new String[]{
            "şi", "cu", "la", "de", "în", "care", "pe", "ce", "nu", "se",
            "o", "lui", "este"});

        // 芬兰语 - 常见词
        LANGUAGE_KEYWORDS.put("fi", new String[]{
            "ja", "on", "ei", "että", "hän", "se", "tämä", "mutta", "kun", "niin",
            "minä", "mitä", "vuonna"});

        // 丹麦语 - 常见词
        LANGUAGE_KEYWORDS.put("da", new String[]{
            "og", "det", "at", "i", "en", "af", "er", "som", "for", "på",
            "med", "han", "der"});

        // 挪威语 - 常见词
        LANGUAGE_KEYWORDS.put("no", new String[]{
            "og", "det", "at", "i", "en", "av", "er", "som", "for", "på",
            "med", "han", "om"});

        // 乌克兰语 - 常见词
        LANGUAGE_KEYWORDS.put("uk", new String[]{
            "і", "в", "не", "на", "я", "що", "він", "з", "це", "до",
            "у", "всі", "по"});

        // 泰米尔语
        LANGUAGE_KEYWORDS.put("ta", new String[]{
            "மற்றும்", "ஒரு", "இது", "அது", "நான்", "அவர்", "இல்லை",
            "என்று", "செய்ய", "போது", "கொண்டு", "வேண்டும்", "பட்ட"});

        // 泰卢固语
        LANGUAGE_KEYWORDS.put("te", new String[]{
            "మరియు", "ఒక", "ఈ", "అది", "నేను", "అతను", "కాదు",
            "అని", "చేయడానికి", "ఉన్నప్పుడు", "తో", "చేస్తుంది", "చేశారు"});

        // 马拉地语
        LANGUAGE_KEYWORDS.put("mr", new String[]{
            "आणि", "हे", "ते", "मी", "तो", "नाही", "की", "करा",
            "तेव्हा", "सह", "होते", "केले", "आहे"});

        // 古吉拉特语
        LANGUAGE_KEYWORDS.put("gu", new String[]{
            "અને", "આ", "તે", "હું", "તે", "નથી", "કે", "કરવા",
            "જ્યારે", "સાથે", "હતા", "કર્યું", "છે"});

        // 马拉雅拉姆语
        LANGUAGE_KEYWORDS.put("ml", new String[]{
            "ഒപ്പം", "ഒരു", "ഇത്", "അത്", "ഞാൻ", "അവൻ", "അല്ല",
            "എന്ന്", "ചെയ്യാൻ", "എപ്പോൾ", "കൂടെ", "ചെയ്തു", "ആണ്"});

        // 卡纳达语
        LANGUAGE_KEYWORDS.put("kn", new String[]{
            "ಮತ್ತು", "ಒಂದು", "ಇದು", "ಅದು", "ನಾನು", "ಅವನು", "ಅಲ್ಲ",
            "ಎಂದು", "ಮಾಡಲು", "ಯಾವಾಗ", "ಜೊತೆ", "ಮಾಡಿದರು", "ಆಗಿದೆ"});

        // 奥里亚语
        LANGUAGE_KEYWORDS.put("or", new String[]{
            "ଏବଂ", "ଏକ", "ଏହା", "ସେହି", "ମୁଁ", "ସେ", "ନୁହେଁ", "କି",
            "କରିବାକୁ", "ଯେତେବେଳେ", "ସହିତ", "କରିଥିଲେ", "ଅଛି"});

        // 波斯语
        LANGUAGE_KEYWORDS.put("fa", new String[]{
            "و", "در", "با", "این", "که", "به", "را", "از", "برای", "یک",
            "است", "یا", "اگر"});

        // 希伯来语
        LANGUAGE_KEYWORDS.put("he", new String[]{
            "את", "של", "לא", "על", "זה", "כי", "הוא", "מה", "אם", "אני",
            "כל", "עם", "כן"});

        // 斯瓦希里语
        LANGUAGE_KEYWORDS.put("sw", new String[]{
            "na", "ya", "kwa", "ni", "wa", "la", "katika", "cha", "hii", "na",
            "kuwa", "kama", "watu"});

        // 阿姆哈拉语
        LANGUAGE_KEYWORDS.put("am", new String[]{
            "እና", "ውስጥ", "ነው", "አይ", "ከ", "የ", "እንደ", "ለ", "አንድ", "ይህ",
            "በ", "ነበር", "ነገር"});

        // 豪萨语
        LANGUAGE_KEYWORDS.put("ha", new String[]{
            "da", "a", "wannan", "ce", "ta", "mai", "don", "sun", "ya", "suka",
            "kuma", "ga", "yi"});

        // 约鲁巴语
        LANGUAGE_KEYWORDS.put("yo", new String[]{
            "ati", "ni", "naa", "ti", "fun", "pẹlu", "nipa", "lati", "kan", "eyi",
            "ṣe", "jẹ", "wọn"});

        // 伊博语
        LANGUAGE_KEYWORDS.put("ig", new String[]{
            "na", "n'ime", "bụ", "adịghị", "nke", "maka", "otu", "nke a", "site", "na",
            "mere", "ka", "ha"});

        // 祖鲁语
        LANGUAGE_KEYWORDS.put("zu", new String[]{
            "futhi", "ngaphakathi", "kungona", "akukho", "nga", "ye", "ukuthi",
            "elinye", "lena", "nga", "wenza", "kube", "bona"});
    }

    /**
     * 初始化 Unicode 范围（用于基于字符的检测）
     */
    private static void initUnicodeRanges() {
        // 中日韩文字（CJK）- 用于日语、中文、韩语
        UNICODE_RANGES.put("zh", new int[][]{{0x4E00, 0x9FFF}});  // CJK 统一汉字
        // These share the "zh" range, so Han text scores all three codes, plus "ja", equally. The
        // tie goes to "zh", the first of these puts.
        UNICODE_RANGES.put("zh-Hans", new int[][]{{0x4E00, 0x9FFF}});
        UNICODE_RANGES.put("zh-Hant", new int[][]{{0x4E00, 0x9FFF}});
        // This list also includes the Han block, so ja scores on every char that zh scores on plus
        // each kana, and any hiragana or katakana puts ja strictly ahead; for こんにちは、元気ですか？ ja gets
        // 10 (8 kana plus 2 Han) against 2 for zh.
        UNICODE_RANGES.put("ja", new int[][]{
            {0x3040, 0x309F},  // 平假名
            {0x30A0, 0x30FF},  // 片假名
            {0x4E00, 0x9FFF}   // CJK 统一汉字
        });
        // Only precomposed syllables count; conjoining jamo and compatibility jamo lie outside
        // this range and add nothing.
        UNICODE_RANGES.put("ko", new int[][]{
            {0xAC00, 0xD7AF}   // 韩文音节
        });

        // 泰文、阿拉伯文、希伯来文
        UNICODE_RANGES.put("th", new int[][]{
            {0x0E00, 0x0E7F}   // 泰文
        });
        // "fa" uses the same range, so Arabic-script text ties between "ar" and "fa". The winner
        // is "ar", which is put first.
        UNICODE_RANGES.put("ar", new int[][]{
            {0x0600, 0x06FF}   // 阿拉伯文
        });
        UNICODE_RANGES.put("he", new int[][]{
            {0x0590, 0x05FF}   // 希伯来文
        });

        // 斯拉夫语（用于俄语、乌克兰语、白俄罗斯语、保加利亚语、塞尔维亚语、马其顿语）
        // 这些语言都使用西里尔字母
        UNICODE_RANGES.put("ru", new int[][]{{0x0400, 0x04FF}});  // 西里尔字母
        // All six Cyrillic codes share one range and always tie. The result is "ru", the first
        // put, not a real choice among them.
        UNICODE_RANGES.put("uk", new int[][]{{0x0400, 0x04FF}});  // 西里尔字母
        UNICODE_RANGES.put("be", new int[][]{{0x0400, 0x04FF}});  // 西里尔字母
        UNICODE_RANGES.put("bg", new int[][]{{0x0400, 0x04FF}});  // 西里尔字母
        UNICODE_RANGES.put("sr", new int[][]{{0x0400, 0x04FF}});  // 西里尔字母
        UNICODE_RANGES.put("mk", new int[][]{{0x0400, 0x04FF}});  // 西里尔字母

        // 希腊文
        UNICODE_RANGES.put("el", new int[][]{
            {0x0370, 0x03FF}   // 希腊文
        });

        // 天城文（印地语、马拉地语）
        UNICODE_RANGES.put("hi", new int[][]{{0x0900, 0x097F}});  // 天城文
        // Shares its range with hi, which is put earlier, so Devanagari text ties the two and
        // resolves to hi.
        UNICODE_RANGES.put("mr", new int[][]{{0x0900, 0x097F}});  // 天城文

        // 孟加拉文
        UNICODE_RANGES.put("bn", new int[][]{{0x0980, 0x09FF}});  // 孟加拉文

        // 泰米尔文（泰米尔语）
        UNICODE_RANGES.put("ta", new int[][]{
            {0x0B80, 0x0BFF}   // 泰米尔文
        });

        // 泰卢固文（泰卢固语）
        UNICODE_RANGES.put("te", new int[][]{
            {0x0C00, 0x0C7F}   // 泰卢固文
        });

        // 马拉雅拉姆文（马拉雅拉姆语）
        UNICODE_RANGES.put("ml", new int[][]{
            {0x0D00, 0x0D7F}   // 马拉雅拉姆文
        });

        // 卡纳达文（卡纳达语）
        UNICODE_RANGES.put("kn", new int[][]{
            {0x0C80, 0x0CFF}   // 卡纳达文
        });

        // 古吉拉特文（古吉拉特语）
        UNICODE_RANGES.put("gu", new int[][]{
            {0x0A80, 0x0AFF}   // 古吉拉特文
        });

        // 奥里亚文（奥里亚语）
        UNICODE_RANGES.put("or", new int[][]{
            {0x0B00, 0x0B7F}   // 奥里亚文
        });

        // 波斯文
        UNICODE_RANGES.put("fa", new int[][]{{0x0600, 0x06FF}});  // 阿拉伯文范围

        // 缅甸文
        UNICODE_RANGES.put("my", new int[][]{{0x1000, 0x109F}});  // 缅甸文

        // 高棉文（柬埔寨语）
        UNICODE_RANGES.put("km", new int[][]{{0x1780, 0x17FF}});

        // 老挝文
        UNICODE_RANGES.put("lo", new int[][]{{0x0E80, 0x0EFF}});

        // 蒙古文
        UNICODE_RANGES.put("mn", new int[][]{{0x1800, 0x18AF}});  // 蒙古文

        // 格鲁吉亚文
        UNICODE_RANGES.put("ka", new int[][]{{0x10A0, 0x10FF}});

        // 亚美尼亚文
        UNICODE_RANGES.put("hy", new int[][]{{0x0530, 0x058F}});

        // 埃塞俄比亚文（阿姆哈拉语）
        UNICODE_RANGES.put("am", new int[][]{{0x1200, 0x137F}});  // 埃塞俄比亚文

        // 僧伽罗文（僧伽罗语）
        UNICODE_RANGES.put("si", new int[][]{{0x0D80, 0x0DFF}});

        // 不丹文（不丹语）
        UNICODE_RANGES.put("dz", new int[][]{{0x0F00, 0x0FFF}});
    }

    /**
     * 检测文本的语言
     *
     * 检测策略：
     * 1. 优先使用 Unicode 范围检测（CJK、阿拉伯文等独特字符体系）
     * 2. 对于无法通过 Unicode 区分的语言，使用关键词匹配
     *
     * @param text 要检测的文本
     * @return 语言代码（如 "zh", "ja", "en"），无法识别时返回 "unknown"
     */
    public static String detect(String text) {
        // A null input is treated like empty text, so it yields unknown rather than throwing.
        if (text == null) {
            text = "";
        }
        // Trimming first makes whitespace-only input count as empty, and the length check further
        // down measures the trimmed text.
        text = text.trim();

        // 空文本直接返回 unknown
        if (text.isEmpty()) {
            return UNKNOWN_LANGUAGE;
        }

        // 第二步：基于 Unicode 范围检测（适用于有独特字符体系的语言）
        // 包括：CJK（中日韩）、阿拉伯文、希伯来文、西里尔字母、希腊文等
        String unicodeResult = detectByUnicode(text);
        // Any script hit wins outright, even one char in otherwise Latin text: Hello 世界 scores zh
        // 2 and returns zh without the keywords being consulted.
        if (!UNKNOWN_LANGUAGE.equals(unicodeResult)) {
            return unicodeResult;
        }

        // 第三步：基于关键词检测（拉丁字母语言、以及 Unicode 无法区分的语言）
        // 要求文本长度足够
        if (text.length() >= MIN_CONFIDENT_TEXT_LENGTH) {
            // The 3-char minimum applies only to this stage; a one-char Han or Cyrillic string has
            // already returned above. Length here counts UTF-16 chars.
            return detectByKeywords(text);
        }

        // Reached for 1 or 2 chars of text with no script hit, such as ok.
        return UNKNOWN_LANGUAGE;
    }

    /**
     * 基于 Unicode 范围检测语言
     *
     * @param text 要检测的文本
     * @return 语言代码，无法识别时返回 "unknown"
     */
    private static String detectByUnicode(String text) {
        // 限制检测的字符数量
        String checkText = text.length() > 100 ? text.substring(0, 100) : text;

        // 统计各语言的字符命中数
        Map<String, Integer> languageScores = new LinkedHashMap<>();

        // Iterates UTF-16 chars, not code points, so a char outside the BMP arrives as two
        // surrogate halves; no range in the table reaches the surrogate area, so such chars add
        // nothing.
        for (char c : checkText.toCharArray()) {
            // Every code's ranges are tested for each char, so a char in a shared block counts
            // once for each code that lists it; this loop follows the put order of UNICODE_RANGES,
            // which fixes the order in which codes enter languageScores.
            for (Map.Entry<String, int[][]> entry : UNICODE_RANGES.entrySet()) {
                String lang = entry.getKey();
                int[][] ranges = entry.getValue();

                for (int[] range : ranges) {
                    // Bounds are inclusive at both ends; the char is widened to int for the
                    // comparison.
                    if (c >= range[0] && c <= range[1]) {
                        // A code gets an entry only on its first hit, so the LinkedHashMap ends up
                        // in order of first hit, which is the order the tie rule below depends on.
                        languageScores.put(lang, languageScores.getOrDefault(lang, 0) + 1);
                        // Stops at the first matching range for this code, so one char adds at
                        // most 1 per code even if it lay in two of that code's ranges.
                        break;
                    }
                }
            }
        }

        // Empty when no char in the checked prefix fell in any range, which covers plain Latin
        // text and accented Latin letters, since the lowest range starts at 0x0370.
        if (languageScores.isEmpty()) {
            return UNKNOWN_LANGUAGE;
        }

        // 找出得分最高的语言
        String bestLang = UNKNOWN_LANGUAGE;
        // Ties keep the first maximum met. The comparison is strict, so the code scored first
        // among the tied ones wins.
        int bestScore = 0;

        for (Map.Entry<String, Integer> entry : languageScores.entrySet()) {
            if (entry.getValue() > bestScore) {
                bestScore = entry.getValue();
                bestLang = entry.getKey();
            }
        }

        // 至少要有 1 个字符命中
        if (bestScore >= 1) {
            return bestLang;
        }

        return UNKNOWN_LANGUAGE;
    }

    /**
     * 基于关键词检测语言
     *
     * @param text 要检测的文本
     * @return 语言代码，无法识别时返回 "unknown"
     */
    private static String detectByKeywords(String text) {
        // String.toLowerCase() with no argument uses the default locale; each keyword is lowered
        // the same way below, so text and keywords follow one rule.
        String lowerText = text.toLowerCase();

        // 对于有空格分隔的语言，按词分析
        Set<String> words = tokenizeWords(lowerText);

        Map<String, Integer> languageScores = new HashMap<>();

        // Each code is scored independently against the same token set, so a shared word such as
        // la, de or en can raise several codes at once.
        for (Map.Entry<String, String[]> entry : LANGUAGE_KEYWORDS.entrySet()) {
            String lang = entry.getKey();
            String[] keywords = entry.getValue();

            int score = 0;
            for (String keyword : keywords) {
                String lowerKeyword = keyword.toLowerCase();
                // 跳过单字词（可能是冠词等）
                if (lowerKeyword.length() < 2) {
                    // One-char keywords never count, which drops the article-like entries and
                    // every single Han or kana char in the lists; length is measured in UTF-16
                    // chars.
                    continue;
                }

                // A whole-token match scores 5, exactly MIN_KEYWORD_SCORE, so one such word alone
                // can decide the result. A keyword listed twice, such as na for sw, is checked
                // twice and can add 10.
                if (words.contains(lowerKeyword)) {
                    // The substring fallback needs 3 or more chars and adds only 1, so it takes
                    // five such hits to pass on their own; a keyword holding an apostrophe or a
                    // space, like n'ime or nke a, can never be a token and can score only this
                    // way.
                    score += 5;
                } else if (lowerKeyword.length() >= 3 && lowerText.contains(lowerKeyword)) {
                    // 子串匹配，因为空格分词可能不准确
                    score += 1;
                }
            }

            // Codes with no hit are left out, so an empty map means no keyword matched at all.
            if (score > 0) {
                languageScores.put(lang, score);
            }
        }

        if (languageScores.isEmpty()) {
            return UNKNOWN_LANGUAGE;
        }

        // 找出得分最高的语言
        String bestLang = UNKNOWN_LANGUAGE;
        int bestScore = 0;

        // Example: Hello world, this is a test. gives tokens hello, world, this, is, a, test. en
        // gets 5 for this plus 1 because his is inside this, hu gets 5 for is, and fr gets 1
        // because est is inside test, so en wins 6 to 5. languageScores is a HashMap, so among
        // codes tied at the top the winner is whichever the hash iteration meets first, not the
        // first put in initKeywords.
        for (Map.Entry<String, Integer> entry : languageScores.entrySet()) {
            if (entry.getValue() > bestScore) {
                bestScore = entry.getValue();
                bestLang = entry.getKey();
            }
        }

        // A best score under 5 means no whole-word hit, only fewer than five substring hits, so
        // the text is reported as unknown rather than guessed.
        if (bestScore >= MIN_KEYWORD_SCORE) {
            return bestLang;
        }

        return UNKNOWN_LANGUAGE;
    }

    /**
     * 文本分词（支持 Unicode 字母）
     * 按非字母字符切分，得到的词集合用于关键词匹配
     */
    private static Set<String> tokenizeWords(String text) {
        // A set, so a word repeated in the text still counts once per keyword.
        Set<String> words = new HashSet<>();
        if (text == null || text.isEmpty()) {
            return words;
        }

        // 按非字母字符分词（支持 Unicode 字母）
        String[] tokens = text.split("[^\\p{L}]+");
        // \p{L} excludes combining marks, so a Devanagari or Tamil word carrying vowel signs is
        // cut at each sign; नहीं becomes the token नह and its keyword cannot match as a whole
        // word.
        for (String token : tokens) {
            // split keeps a leading empty string when the text starts with a non-letter, as in
            // ¿hola, and this check drops it; trailing empty strings are already removed by split.
            if (!token.isEmpty()) {
                words.add(token);
            }
        }
        return words;
    }

    /**
     * 检查文本是否包含拉丁字母
     */
    private static boolean containsLatin(String text) {
        // Only ASCII A to Z and a to z count, so accented letters such as é or ñ do not; the first
        // ASCII letter found ends the scan.
        for (char c : text.toCharArray()) {
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取支持的语言列表
     *
     * @return 语言代码列表
     */
    public static List<String> getSupportedLanguages() {
        // Arrays.asList gives a fixed-size list backed by LANGUAGE_CODES. The array repeats bg,
        // sr, hr, sl, mk, cs, sk, si, ne and am, so the list has 105 entries though only 95 codes
        // are distinct.
        return Arrays.asList(LANGUAGE_CODES);
    }

    /**
     * 获取语言显示名称
     *
     * @param languageCode 语言代码
     * @return 语言显示名称（以该语言本身书写），未收录时返回语言代码本身
     */
    public static String getLanguageName(String languageCode) {
        // A fresh map is built on each call and discarded after the single lookup at the end.
        Map<String, String> languageNames = new HashMap<>();

        // 亚洲语言
        languageNames.put("zh", "中文");
        languageNames.put("zh-Hans", "简体中文");
        languageNames.put("zh-Hant", "繁體中文");
        languageNames.put("ja", "日本語");
        languageNames.put("ko", "한국어");
        languageNames.put("th", "ไทย");
        languageNames.put("vi", "Tiếng Việt");
        languageNames.put("id", "Bahasa Indonesia");
        languageNames.put("ms", "Bahasa Malaysia");
        languageNames.put("fil", "Filipino");
        languageNames.put("my", "မြန်မာစာ");
        languageNames.put("km", "ភាសាខ្មែរ");
        languageNames.put("lo", "ລາວ");
        languageNames.put("mn", "Монгол");
        languageNames.put("ka", "ქართული");
        languageNames.put("hy", "Հայերեն");
        languageNames.put("am", "አማርኛ");
        languageNames.put("ti", "ትግርኛ");
        languageNames.put("ne", "नेपाली");
        languageNames.put("si", "සිංහල");

        // 欧洲语言
        languageNames.put("en", "English");
        languageNames.put("es", "Español");
        languageNames.put("fr", "Français");
        languageNames.put("de", "Deutsch");
        languageNames.put("it", "Italiano");
        languageNames.put("pt", "Português");
        languageNames.put("nl", "Nederlands");
        languageNames.put("pl", "Polski");
        languageNames.put("sv", "Svenska");
        languageNames.put("da", "Dansk");
        languageNames.put("no", "Norsk");
        languageNames.put("fi", "Suomi");
        languageNames.put("cs", "Čeština");
        languageNames.put("hu", "Magyar");
        languageNames.put("ro", "Română");
        languageNames.put("sk", "Slovenčina");
        languageNames.put("sl", "Slovenščina");
        languageNames.put("hr", "Hrvatski");
        languageNames.put("bs", "Bosanski");
        languageNames.put("sr", "Српски");
        languageNames.put("mk", "Македонски");
        languageNames.put("bg", "Български");
        languageNames.put("el", "Ελληνικά");
        languageNames.put("lt", "Lietuvių");
        languageNames.put("lv", "Latviešu");
        languageNames.put("et", "Eesti");
        languageNames.put("is", "Íslenska");
        languageNames.put("ga", "Gaeilge");
        languageNames.put("mt", "Malti");
        languageNames.put("cy", "Cymraeg");

        // 中东语言
        languageNames.put("ar", "العربية");
        languageNames.put("fa", "فارسی");
        languageNames.put("he", "עברית");
        languageNames.put("tr", "Türkçe");
        languageNames.put("ur", "اردو");
        languageNames.put("ku", "Kurdî");
        languageNames.put("ps", "پښتو");
        languageNames.put("sd", "سنڌي");
        languageNames.put("ug", "ئۇيغۇرچە");

        // 中亚语言
        languageNames.put("kk", "Қазақ");
        languageNames.put("ky", "Кыргызча");
        languageNames.put("uz", "Oʻzbek");
        languageNames.put("tk", "Türkmen");
        languageNames.put("tg", "Тоҷикӣ");
        languageNames.put("az", "Azərbaycan");

        // 南亚语言
        languageNames.put("hi", "हिन्दी");
        languageNames.put("bn", "বাংলা");
        languageNames.put("pa", "ਪੰਜਾਬੀ");
        languageNames.put("te", "తెలుగు");
        languageNames.put("ta", "தமிழ்");
        languageNames.put("mr", "मराठी");
        languageNames.put("gu", "ગુજરાતી");
        languageNames.put("kn", "ಕನ್ನಡ");
        languageNames.put("ml", "മലയാളം");
        languageNames.put("or", "ଓଡ଼ିଆ");
        languageNames.put("as", "অসমীয়া");
        languageNames.put("mai", "मैथिली");
        languageNames.put("dz", "རྫོང་ཁ");

        // 非洲语言
        languageNames.put("sw", "Kiswahili");
        languageNames.put("ha", "Hausa");
        languageNames.put("yo", "Yorùbá");
        languageNames.put("ig", "Igbo");
        languageNames.put("zu", "isiZulu");
        languageNames.put("xh", "isiXhosa");
        languageNames.put("af", "Afrikaans");
        languageNames.put("st", "Sesotho");
        languageNames.put("tn", "Setswana");

        // 其他语言
        languageNames.put("eo", "Esperanto");
        languageNames.put("ia", "Interlingua");
        languageNames.put("la", "Latina");
        languageNames.put("co", "Corsu");
        languageNames.put("fy", "Frysk");

        // Unlisted codes come back unchanged: unknown gives unknown, and ru, which detect returns
        // for Cyrillic text, has no entry, so the Привет sample in main prints ru as its name. A
        // null code finds no entry and returns the null default.
        return languageNames.getOrDefault(languageCode, languageCode);
    }

    /**
     * 批量检测语言
     *
     * @param texts 文本列表
     * @return 语言代码列表
     */
    public static List<String> detectBatch(List<String> texts) {
        // Output keeps the input order and size; a null element becomes unknown through detect,
        // while a null list fails in the for-each.
        List<String> results = new ArrayList<>();
        for (String text : texts) {
            results.add(detect(text));
        }
        return results;
    }

    /**
     * 测试方法
     */
    public static void main(String[] args) {
        // Each sample goes through detect and then getLanguageName. The Chinese sample is all Han
        // plus full-width punctuation, which lies outside every range, so it ties zh, zh-Hans,
        // zh-Hant and ja and returns zh.
        String[] testTexts = {
            "Hello world, this is a test.",
            "你好，今天天气怎么样？",
            "こんにちは、元気ですか？",
            "안녕하세요, 잘 지내세요?",
            "Hola, ¿cómo estás?",
            "Bonjour, comment ça va?",
            "Guten Tag, wie geht es dir?",
            "Привет, как дела?",
            "مرحبا، كيف حالك؟",
            "नमस्ते, आप कैसे हैं?",
            "สวัสดีครับ, สบายดีไหม?",
            "Xin chào, bạn có khỏe không?"
        };

        System.out.println("=== 语言检测测试 ===");
        for (String text : testTexts) {
            String lang = detect(text);
            String name = getLanguageName(lang);
            // Prints at most the first 20 chars of each sample and appends ... even when the whole
            // text fits.
            System.out.println("文本: " + text.substring(0, Math.min(20, text.length())) + "...");
            System.out.println("结果: " + lang + " - " + name);
            System.out.println("---");
        }

        System.out.println("支持的语言总数: " + getSupportedLanguages().size());
    }
}
