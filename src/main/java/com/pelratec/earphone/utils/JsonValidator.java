/*
 * Checks whether a string is one well-formed JSON value by parsing it strictly with a shared Gson,
 * and optionally whether Gson can bind it to a given class. isValidJsonType runs the syntax check
 * first, so fromJson only sees input that already parsed strictly.
 */
package com.pelratec.earphone.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;

public class JsonValidator {

    /**
     * Gson instances are thread-safe, so this one instance can serve every caller.
     */
    public static final Gson gson = new Gson();

    /**
     * 使用Gson库验证字符串是否为合法JSON
     */
    public static boolean isJsonByGson(String jsonString) {
        if (jsonString == null || jsonString.trim().isEmpty()) {
            return false;
        }

        String trimmedJson = jsonString.trim();
        try {
            JsonReader reader = new JsonReader(new StringReader(trimmedJson));
            reader.setLenient(false);
            gson.getAdapter(JsonElement.class).read(reader);
            // Requires the whole input to be a single value: for "{}{}" the first object is read,
            // then peek either reports another token or throws in strict mode, and both end in
            // false.
            return reader.peek() == JsonToken.END_DOCUMENT;
        } catch (JsonSyntaxException | IOException e) {
            return false;
        }
    }


    /**
     * 验证JSON并尝试转换为指定类型
     * @param jsonString 要验证的字符串
     * @param clazz 目标类类型
     * @return 如果成功转换为目标类型返回true
     */
    public static <T> boolean isValidJsonType(String jsonString, Class<T> clazz) {
        if (!isJsonByGson(jsonString)) return false;

        try {
            // The result is discarded; only whether binding throws matters, and it is given the
            // untrimmed string.
            gson.fromJson(jsonString, clazz);
            return true;
        } catch (JsonSyntaxException e) {
            return false;
        }
    }


}
