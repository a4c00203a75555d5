/*
 * Static helpers turn lists to and from strings for storage: the JSON pair uses one shared Gson
 * instance, and the comma pair joins and splits text, so list elements that contain a comma come
 * back split.
 */
package com.pelratec.earphone.model.db;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Converters {
    private static final Gson gson = new Gson();

    public static List<?> fromDaysOfWeek(String value) {
        // Elements have no declared type, so Gson uses its defaults: a stored [1,3] comes back as
        // the Doubles 1.0 and 3.0.
        Type listType = new TypeToken<List<?>>() {}.getType();
        return gson.fromJson(value, listType);
    }

    public static String timeDaysOfWeekToString(List<?> days) {
        return gson.toJson(days);
    }

    public static List<String> fromString(String value) {
        if (value == null || value.isEmpty()) {
            return Arrays.asList();
        }
        return Arrays.asList(value.split(","));
    }

    public static String fromList(List<String> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        return list.stream()
                .collect(Collectors.joining(","));
    }
}
