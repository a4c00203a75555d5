/*
 * Helper functions for a conversation list: how far to offset its stage, and how far to scroll
 * each frame so the list's tail stays in view. resolveFollowStepPx returns a capped step per
 * frame. It returns the whole hidden distance instead when shouldUseExactTableAnchor reports an
 * unfinished table stream.
 */
package com.pelratec.earphone.ui.helper;

import com.pelratec.earphone.model.entity.AIEntity;

/**
 * 对话列表相关的纯运动策略。
 */
public final class AiConversationMotionPolicy {

    private static final int MIN_FOLLOW_STEP_PX = 24;

    private AiConversationMotionPolicy() {
    }

    /**
     * Returns 0 whenever the keyboard is hidden. Otherwise it returns compactOffsetPx with
     * negatives clamped, so -8 gives 0 and 30 stays 30.
     */
    public static int resolveStageOffsetPx(boolean keyboardVisible, boolean voiceModeVisible, int compactOffsetPx) {
        if (!keyboardVisible) {
            return 0;
        }
        return Math.max(compactOffsetPx, 0);
    }

    /**
     * 计算下一帧对话列表向上跟随的步长。
     *
     * @param hiddenBottomPx    尾锚位于当前可视区下方的距离
     * @param visibleHeightPx   当前可视高度
     * @return 合法跟随步长；无隐藏内容时返回 0
     */
    public static int resolveFollowStepPx(int hiddenBottomPx, int visibleHeightPx) {
        return resolveFollowStepPx(hiddenBottomPx, visibleHeightPx, false);
    }

    /**
     * 计算下一帧对话列表向上跟随的步长。
     *
     * <p>普通内容按可视高度的 1/15（至少 24px）跟随；表格尾锚采用 1:1 精确跟随。</p>
     *
     * @param hiddenBottomPx    尾锚位于当前可视区下方的距离
     * @param visibleHeightPx   当前可视高度
     * @param exactAnchor       是否是需要精确跟随的表格尾锚
     * @return 合法跟随步长；无隐藏内容时返回 0
     */
    public static int resolveFollowStepPx(int hiddenBottomPx, int visibleHeightPx, boolean exactAnchor) {
        // Nothing is hidden, or there is no visible area, so there is nothing to follow.
        if (hiddenBottomPx <= 0 || visibleHeightPx <= 0) {
            return 0;
        }
        if (exactAnchor) {
            return hiddenBottomPx;
        }
        // The step is a fifteenth of the visible height, at least MIN_FOLLOW_STEP_PX, and never
        // more than the hidden distance. For example, 600 px visible gives 40; 300 px gives 20,
        // raised to 24; and only 10 px hidden caps the step at 10.
        int adaptiveStep = Math.max(visibleHeightPx / 15, MIN_FOLLOW_STEP_PX);
        return Math.min(hiddenBottomPx, adaptiveStep);
    }

    /**
     * 当前条目是否应使用表格尾锚精确跟随。
     */
    public static boolean shouldUseExactTableAnchor(AIEntity entity) {
        // Only entries of type 1 that are still displaying qualify. A non-empty committed table or
        // draft row then selects exact following.
        if (entity == null || entity.getType() != 1 || entity.isDisplayCompleted()) {
            return false;
        }
        return hasText(entity.getStreamCommittedTableMarkdown()) || hasText(entity.getStreamTableDraftRow());
    }

    private static boolean hasText(String value) {
        return value != null && !value.isEmpty();
    }
}
