package com.pelratec.earphone.ui.activity;

import com.pelratec.earphone.utils.AiMarkdownFormatter;

/**
 * AI 消息展示策略。
 *
 * <p>流式结果结束并不等于任务结束。带 Markdown 的 AI 回复还需要等待任务结束后才按完整文本展示。</p>
 */
public final class AiMessageDisplayPolicy {

    private AiMessageDisplayPolicy() {
    }

    /**
     * 解析消息最终展示态。
     *
     * @param content        当前累计文本。
     * @param resultComplete 结果结束标记。
     * @param taskFinished   任务结束标记。
     * @return true 表示当前消息可按完整文本展示。
     */
    public static boolean resolveDisplayCompleted(String content, boolean resultComplete, boolean taskFinished) {
        // Plain text shows as complete as soon as the result ends. Markdown text with
        // resultComplete true but taskFinished false still waits.
        if (!resultComplete) {
            return false;
        }
        if (AiMarkdownFormatter.hasMarkdownSyntax(content)) {
            return taskFinished;
        }
        return true;
    }
}
