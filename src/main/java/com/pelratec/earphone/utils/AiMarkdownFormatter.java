/*
 * Detects likely Markdown in text and renders it into a TextView through one shared Markwon
 * instance with strikethrough, styled tables, a table-aware movement method and custom spacing and
 * colors. hasMarkdownSyntax is a regex check that callers can use to choose plain or Markdown
 * display. setMarkdown stores the last rendered string as a view tag and skips rendering when the
 * same string arrives again. clear resets the text, the movement method and that tag together. The
 * Markwon instance is built lazily on first use from the application context and then reused for
 * every view.
 */
package com.pelratec.earphone.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelratec.earphone.R;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.ext.tables.TableAwareMovementMethod;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.movement.MovementMethodPlugin;

import java.util.regex.Pattern;

public final class AiMarkdownFormatter {

    /**
     * A view id resource serves as the tag key, giving a key unique within the app; the tag holds
     * the markdown string last rendered into that view.
     */
    private static final int MARKDOWN_CACHE_TAG_KEY = R.id.tv_content_left_markdown;
    /**
     * Matches only a closed fence pair; (?s) lets the body span lines, so an opening fence with no
     * closing one does not count.
     */
    private static final Pattern CODE_FENCE_PATTERN = Pattern.compile("(?s)```.+?```");
    private static final Pattern BLOCK_QUOTE_PATTERN = Pattern.compile("(?m)^\\s*>\\s+.+$");
    /**
     * Needs a line with pipes, a line break, then a separator of at least two cells such as
     * |---|:---:|, each cell having three or more dashes.
     */
    private static final Pattern TABLE_PATTERN =
            Pattern.compile("(?m)^(?:\\|?.+?\\|.+?\\|?)\\s*\\R(?:\\|?\\s*:?[-]{3,}:?\\s*(?:\\|\\s*:?[-]{3,}:?\\s*)+\\|?)");
    private static final Pattern HEADING_PATTERN = Pattern.compile("(?m)^\\s*#{1,6}\\s+.+$");
    private static final Pattern LIST_PATTERN = Pattern.compile("(?m)^\\s*(?:[-*+]\\s+|\\d+\\.\\s+).+$");
    private static final Pattern LINK_PATTERN = Pattern.compile("\\[[^\\]]+\\]\\([^\\)]+\\)");
    /**
     * The backreference forces the closing delimiter to equal the opening one on the same line, so
     * **bold** and `code` match but **bold` does not.
     */
    private static final Pattern EMPHASIS_PATTERN = Pattern.compile("(\\*\\*|__|~~|`)[^\\r\\n]+?\\1");

    /**
     * Marked volatile so the unsynchronized first check in getMarkwon sees a fully built instance
     * published by another thread.
     */
    private static volatile Markwon markwon;

    private AiMarkdownFormatter() {
    }

    public static boolean hasMarkdownSyntax(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        // Returns true at the first pattern that finds a match; null, empty or blank text returns
        // false before any regex runs.
        return CODE_FENCE_PATTERN.matcher(text).find()
                || BLOCK_QUOTE_PATTERN.matcher(text).find()
                || TABLE_PATTERN.matcher(text).find()
                || HEADING_PATTERN.matcher(text).find()
                || LIST_PATTERN.matcher(text).find()
                || LINK_PATTERN.matcher(text).find()
                || EMPHASIS_PATTERN.matcher(text).find();
    }

    public static void setMarkdown(TextView textView, String markdown) {
        if (TextUtils.isEmpty(markdown)) {
            clear(textView);
            return;
        }

        Object cachedMarkdown = textView.getTag(MARKDOWN_CACHE_TAG_KEY);
        // A view with no tag yields null, which differs from any non-empty markdown, so the first
        // call on a view always renders.
        if (TextUtils.equals((CharSequence) cachedMarkdown, markdown)) {
            return;
        }

        getMarkwon(textView.getContext()).setMarkdown(textView, markdown);
        // The tag is set only after rendering returns, so if Markwon throws, the cache still holds
        // the previous value.
        textView.setTag(MARKDOWN_CACHE_TAG_KEY, markdown);
    }

    public static void clear(TextView textView) {
        textView.setText("");
        // Removes the movement method Markwon set, and the tag reset makes the next setMarkdown
        // render even when the text is the same as before.
        textView.setMovementMethod(null);
        textView.setTag(MARKDOWN_CACHE_TAG_KEY, null);
    }

    private static Markwon getMarkwon(Context context) {
        if (markwon != null) {
            return markwon;
        }
        // The second null check inside the lock stops two threads that both passed the first check
        // from building two instances.
        synchronized (AiMarkdownFormatter.class) {
            if (markwon == null) {
                // The application context keeps the shared instance from holding an Activity;
                // colors and density are resolved from it once and reused for all views.
                markwon = buildMarkwon(context.getApplicationContext());
            }
            return markwon;
        }
    }

    private static Markwon buildMarkwon(Context context) {
        return Markwon.builder(context)
                .usePlugin(StrikethroughPlugin.create())
                .usePlugin(TablePlugin.create(table -> table
                        .tableBorderColor(ContextCompat.getColor(context, R.color.markdown_table_border))
                        .tableBorderWidth(dp(context, 1))
                        .tableCellPadding(dp(context, 8))
                        .tableHeaderRowBackgroundColor(ContextCompat.getColor(context, R.color.markdown_table_header_background))
                        .tableOddRowBackgroundColor(ContextCompat.getColor(context, R.color.markdown_table_odd_row_background))
                        .tableEvenRowBackgroundColor(ContextCompat.getColor(context, R.color.markdown_table_even_row_background))
                        .build()))
                .usePlugin(MovementMethodPlugin.create(TableAwareMovementMethod.create()))
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureTheme(MarkwonTheme.Builder builder) {
                        builder.blockMargin(dp(context, 16))
                                .blockQuoteWidth(dp(context, 3))
                                .blockQuoteColor(ContextCompat.getColor(context, R.color.markdown_quote_stripe))
                                .codeTypeface(Typeface.MONOSPACE)
                                .codeTextColor(ContextCompat.getColor(context, R.color.markdown_code_text))
                                .codeBackgroundColor(ContextCompat.getColor(context, R.color.markdown_code_background))
                                .codeBlockTextColor(ContextCompat.getColor(context, R.color.markdown_code_text))
                                .codeBlockBackgroundColor(ContextCompat.getColor(context, R.color.markdown_code_background))
                                .codeBlockMargin(dp(context, 12));
                    }
                })
                .build();
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels with rounding; at density 2.75, 8 dp gives 22 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
