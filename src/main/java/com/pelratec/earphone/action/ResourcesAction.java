package com.pelratec.earphone.action;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

/**
 * Resource lookups through the implementer's Context.
 */
public interface ResourcesAction {

    Context getContext();

    default Resources getResources() {
        return getContext().getResources();
    }

    default String getString(@StringRes int id) {
        return getContext().getString(id);
    }

    default String getString(@StringRes int id, Object... formatArgs) {
        // Formats like String.format, so the resource must hold placeholders matching formatArgs.
        return getResources().getString(id, formatArgs);
    }

    default int getColor(@ColorRes int id) {
        // ContextCompat resolves the color on every API level, including those without
        // Context.getColor(int).
        return ContextCompat.getColor(getContext(), id);
    }
}
