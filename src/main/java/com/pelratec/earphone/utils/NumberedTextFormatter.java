package com.pelratec.earphone.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lays out numbered lines ("1. ...", "2、...") with a hanging indent: wrapped lines of an item start
 * under its text, not under its number. The indent is measured with the TextView's own paint.
 */
public class NumberedTextFormatter {

    /**
     * Accepts ASCII and full-width separators with optional spaces, e.g. "1.", "2、", "3)", "4）",
     * "5:", "6：". Trailing spaces are part of the match, so the indent ends where the item text
     * begins.
     */
    private static final Pattern NUMBER_PREFIX = Pattern.compile("^\\s*\\d+\\s*[.、)）:：]\\s*");

    public static CharSequence formatForTextView(TextView textView, String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (text == null) {
            return builder;
        }
        // The -1 limit keeps trailing empty strings, so blank lines and a final newline survive.
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            int start = builder.length();
            builder.append(lines[i]);
            if (i < lines.length - 1) {
                builder.append('\n');
            }
            Matcher matcher = NUMBER_PREFIX.matcher(lines[i]);
            if (matcher.find()) {
                // Rounded up so a fractional width does not leave wrapped lines a pixel left of
                // the text.
                int indent = (int) Math.ceil(textView.getPaint().measureText(matcher.group()));
                // The first line gets no margin and the rest get the indent. The span includes the
                // appended '\n' so it covers the whole paragraph.
                builder.setSpan(new LeadingMarginSpan.Standard(0, indent), start, builder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}
