/*
 * Gives each sentence ID a fixed adapter position, assigned in order of first lookup and counting
 * up from a base set for each session.
 */
package com.pelratec.earphone.ui.activity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 句子 ID 到 adapter position 的绑定状态。
 *
 * 句子首次解析时按顺序分配下一个位置，之后保持不变。
 */
final class SISentenceBindingState {

    private final Map<Integer, Integer> sentencePositions = new LinkedHashMap<>();
    private int nextAdapterPosition;

    void startSessionAt(int basePosition) {
        sentencePositions.clear();
        // A negative base is clamped to 0.
        nextAdapterPosition = Math.max(0, basePosition);
    }

    /**
     * Example: after startSessionAt(10), resolving 7 gives 10, then 3 gives 11, and 7 again gives
     * 10; a negative ID gets -1 and takes no slot.
     */
    int resolvePosition(int sentenceId) {
        if (sentenceId < 0) return -1;
        Integer existing = sentencePositions.get(sentenceId);
        if (existing != null) {
            return existing;
        }

        int position = nextAdapterPosition;
        sentencePositions.put(sentenceId, position);
        nextAdapterPosition++;
        return position;
    }

    boolean hasSentence(int sentenceId) {
        return sentenceId >= 0 && sentencePositions.containsKey(sentenceId);
    }

    Integer findPosition(int sentenceId) {
        if (sentenceId < 0) return null;
        return sentencePositions.get(sentenceId);
    }

    void clear() {
        sentencePositions.clear();
        nextAdapterPosition = 0;
    }
}
