/*
 * Splits text that is still streaming in into a part ready to render as Markdown and a tail that
 * is still growing. segment tries three cases in order. An unclosed code fence keeps everything
 * from the last ``` onward in the tail. Otherwise, a table in the last paragraph puts its complete
 * rows into committed table text and a partial last row into a draft. Failing both, the text is
 * cut after the last blank line. The immutable Result carries the parts, and its getters join the
 * stable text with the committed table and the draft row with the tail.
 */
package com.pelratec.earphone.utils;

public final class AiStreamingMarkdownSegmenter {

    private AiStreamingMarkdownSegmenter() {
    }

    /**
     * Null or empty input gives a Result whose parts are all empty.
     */
    public static Result segment(String visibleContent) {
        if (visibleContent == null || visibleContent.isEmpty()) {
            return new Result("", "");
        }

        // The fence check runs first, so a blank line or table-like text inside an open code block
        // never causes a split there; for x\n```java\nint the split is at index 2, giving stable
        // x\n and tail ```java\nint.
        int pendingCodeFenceStart = findUnclosedCodeFenceStart(visibleContent);
        if (pendingCodeFenceStart >= 0) {
            return splitAt(visibleContent, pendingCodeFenceStart);
        }

        TableSegment tableSegment = findTableSegment(visibleContent);
        if (tableSegment != null) {
            return new Result(
                    tableSegment.stableMarkdown,
                    tableSegment.committedTableMarkdown,
                    tableSegment.tableDraftRow,
                    tableSegment.tailPlainText
            );
        }

        // Plain text splits just after the last blank line, so a\n\nb gives stable a\n\n and tail
        // b; text with no blank line stays entirely in the tail.
        int stableEnd = visibleContent.lastIndexOf("\n\n");
        if (stableEnd < 0) {
            return new Result("", visibleContent);
        }
        return splitAt(visibleContent, stableEnd + 2);
    }

    private static Result splitAt(String content, int stableEnd) {
        // A split at index 0 leaves the stable part empty, as when the open fence starts the text.
        if (stableEnd <= 0) {
            return new Result("", content);
        }
        return new Result(content.substring(0, stableEnd), content.substring(stableEnd));
    }

    private static int findUnclosedCodeFenceStart(String content) {
        int count = countOccurrences(content, "```");
        // An odd fence count means the last fence is still open.
        return count % 2 == 0 ? -1 : content.lastIndexOf("```");
    }

    private static int countOccurrences(String content, String token) {
        int count = 0;
        int index = 0;
        while ((index = content.indexOf(token, index)) >= 0) {
            count++;
            // Skipping past each match keeps counts non-overlapping, so six backticks in a row
            // count as two fences.
            index += token.length();
        }
        return count;
    }

    private static TableSegment findTableSegment(String content) {
        int segmentStart = content.lastIndexOf("\n\n");
        // Tables are only looked for in the last paragraph, which starts after the last blank line
        // or at the start of the text.
        segmentStart = segmentStart >= 0 ? segmentStart + 2 : 0;

        return findTableSegmentFrom(content, segmentStart);
    }

    private static TableSegment findTableSegmentFrom(String content, int searchFrom) {
        // Header and separator both need a terminating newline; while either is incomplete this
        // returns null and segment falls back to the blank-line split.
        int headerEnd = findLineEnd(content, searchFrom);
        if (headerEnd < 0) {
            return null;
        }

        String headerLine = content.substring(searchFrom, headerEnd);
        if (!isTableRow(headerLine)) {
            return null;
        }

        int separatorStart = headerEnd + 1;
        int separatorEnd = findLineEnd(content, separatorStart);
        if (separatorEnd < 0) {
            return null;
        }

        String separatorLine = content.substring(separatorStart, separatorEnd);
        if (!isTableSeparatorLine(separatorLine)) {
            return null;
        }

        // Example: intro\n\n|a|b|\n|---|---|\n|1|2|\n|3 starts at 7, giving stable intro\n\n,
        // committed table from |a|b| through |1|2|\n, and draft row |3.
        int rowStart = separatorEnd + 1;
        while (rowStart < content.length()) {
            int rowEnd = findLineEnd(content, rowStart);
            if (rowEnd < 0) {
                // An unterminated last line becomes the draft row if it has a pipe, otherwise
                // plain tail text.
                String trailingLine = content.substring(rowStart);
                return buildTableSegment(
                        content,
                        searchFrom,
                        rowStart,
                        isTableRow(trailingLine) ? trailingLine : "",
                        isTableRow(trailingLine) ? "" : trailingLine
                );
            }

            String rowLine = content.substring(rowStart, rowEnd);
            if (!isTableRow(rowLine)) {
                // The first complete line without a pipe ends the table, and that line plus
                // everything after it becomes tail text.
                return buildTableSegment(content, searchFrom, rowStart, "", content.substring(rowStart));
            }
            rowStart = rowEnd + 1;
        }

        // Reached when the text ends with a newline right after a row, so every row is committed
        // with no draft or tail.
        return buildTableSegment(content, searchFrom, rowStart, "", "");
    }

    private static TableSegment buildTableSegment(
            String content,
            int segmentStart,
            int tableEnd,
            String tableDraftRow,
            String tailPlainText
    ) {
        // Returns null for an empty table span so segment moves on to the next case.
        if (tableEnd <= segmentStart) {
            return null;
        }

        return new TableSegment(
                content.substring(0, segmentStart),
                content.substring(segmentStart, tableEnd),
                tableDraftRow,
                tailPlainText
        );
    }

    private static int findLineEnd(String content, int startIndex) {
        // An out-of-range start gives -1, the same result as a missing newline from indexOf.
        if (startIndex < 0 || startIndex >= content.length()) {
            return -1;
        }

        return content.indexOf('\n', startIndex);
    }

    private static boolean isTableRow(String line) {
        // Any non-blank line with a pipe counts as a row; cell counts are not compared with the
        // header.
        return line != null && !line.trim().isEmpty() && line.indexOf('|') >= 0;
    }

    private static boolean isTableSeparatorLine(String line) {
        if (line == null || line.indexOf('|') < 0) {
            return false;
        }

        // The -1 limit keeps empty edge cells, which are then skipped; every other cell must be
        // three or more dashes with optional colons, so |:---|---:| passes, | -- | fails, and ||
        // has no cell and fails.
        String[] cells = line.split("\\|", -1);
        boolean hasCell = false;
        for (String cell : cells) {
            String trimmed = cell.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            hasCell = true;
            if (!trimmed.matches(":?-{3,}:?")) {
                return false;
            }
        }
        return hasCell;
    }

    public static final class Result {
        private final String stableMarkdown;
        private final String committedTableMarkdown;
        private final String tableDraftRow;
        private final String tailPlainText;

        public Result(String stableMarkdown, String tailPlainText) {
            this(stableMarkdown, "", "", tailPlainText);
        }

        public Result(
                String stableMarkdown,
                String committedTableMarkdown,
                String tableDraftRow,
                String tailPlainText
        ) {
            // Nulls become empty strings so the getters can concatenate without checks.
            this.stableMarkdown = stableMarkdown == null ? "" : stableMarkdown;
            this.committedTableMarkdown = committedTableMarkdown == null ? "" : committedTableMarkdown;
            this.tableDraftRow = tableDraftRow == null ? "" : tableDraftRow;
            this.tailPlainText = tailPlainText == null ? "" : tailPlainText;
        }

        public String getStableMarkdown() {
            // Stable markdown includes the committed table rows, so callers render both together.
            return stableMarkdown + committedTableMarkdown;
        }

        public String getCommittedTableMarkdown() {
            return committedTableMarkdown;
        }

        public String getTableDraftRow() {
            return tableDraftRow;
        }

        public String getTailPlainText() {
            // The draft row is placed back in front of the tail, so plain-text display shows it as
            // it arrived.
            return tableDraftRow + tailPlainText;
        }

        public String getTailPlainTextWithoutTableDraft() {
            return tailPlainText;
        }
    }

    /**
     * Holds the four parts found by findTableSegmentFrom until segment copies them into a Result.
     */
    private static final class TableSegment {
        private final String stableMarkdown;
        private final String committedTableMarkdown;
        private final String tableDraftRow;
        private final String tailPlainText;

        private TableSegment(
                String stableMarkdown,
                String committedTableMarkdown,
                String tableDraftRow,
                String tailPlainText
        ) {
            this.stableMarkdown = stableMarkdown;
            this.committedTableMarkdown = committedTableMarkdown;
            this.tableDraftRow = tableDraftRow;
            this.tailPlainText = tailPlainText;
        }
    }
}
