/*
 * Moves a chat input bar and a stage view in response to the soft keyboard and a voice-mode flag.
 * init binds the views and registers a global layout listener on the root. That listener estimates
 * keyboard height from the visible window frame, animates the input bar's bottom margin and
 * translates the stage upward. setVoiceModeVisible re-evaluates only the stage offset. Both the
 * offset and the margin come from AiConversationMotionPolicy.resolveStageOffsetPx, so the input
 * bar is lifted by the keyboard height less the stage shift. onDestroy restores the views and
 * clears state, and init calls it first so the single instance can be rebound to new views.
 */
package com.pelratec.earphone.utils;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelratec.earphone.ui.helper.AiConversationMotionPolicy;

public class ChatUiUtil {
    /**
     * The keyboard height must change by more than this many pixels from the last height acted on
     * before anything moves, which filters small layout shifts.
     */
    private static final int KEYBOARD_TRIGGER_PX = 150;
    private static final long ANIM_DURATION_MS = 220L;

    private static ChatUiUtil instance;

    private LinearLayout rootView;
    private View chatStageView;
    private RelativeLayout inputLayout;
    /**
     * Last keyboard height acted on, compared against by the layout listener.
     */
    private int previousKeyboardHeight;
    /**
     * Cached so repeated requests for the same margin or offset skip animating.
     */
    private int currentInputBottomMargin;
    private int currentStageOffset;
    private int compactOffsetPx;
    private int imeSpacingPx;
    private boolean keyboardVisible;
    private boolean voiceModeVisible;
    private ValueAnimator inputMarginAnimator;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    public static ChatUiUtil getInstance() {
        if (instance == null) {
            instance = new ChatUiUtil();
        }
        return instance;
    }

    public void init(LinearLayout rootView, View chatStageView, RelativeLayout inputLayout,
                     int compactOffsetPx, int imeSpacingPx) {
        // Restores the previously bound views and detaches the old listener. Because onDestroy
        // nulls globalLayoutListener, a fresh listener is always created below.
        onDestroy(); // 确保先销毁

        this.rootView = rootView;
        this.chatStageView = chatStageView;
        this.inputLayout = inputLayout;
        this.compactOffsetPx = Math.max(compactOffsetPx, 0);
        this.imeSpacingPx = Math.max(imeSpacingPx, 0);
        // The first margin animation starts from the new input layout's current margin.
        this.currentInputBottomMargin = getCurrentBottomMargin();
        this.currentStageOffset = 0;
        this.keyboardVisible = false;
        this.voiceModeVisible = false;

        if (globalLayoutListener == null) {
            createGlobalLayoutListener();
        }
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        // Applies the policy offset for the keyboard-hidden, non-voice state at once; nothing
        // happens if that offset is 0.
        applyStageTranslation(false);
    }

    public void setVoiceModeVisible(boolean visible) {
        if (voiceModeVisible == visible) return;
        voiceModeVisible = visible;
        applyStageTranslation(true);
    }

    private void createGlobalLayoutListener() {
        globalLayoutListener = () -> {
            if (rootView == null) return;

            Rect visibleFrame = new Rect();
            rootView.getWindowVisibleDisplayFrame(visibleFrame);
            int rootHeight = rootView.getHeight();
            if (rootHeight <= 0) return;

            // For example, a root 2000 px tall with visible frame bottom 1200 gives a keyboard
            // height of 800; it is floored at 0.
            int keyboardHeight = Math.max(0, rootHeight - visibleFrame.bottom);
            // From a previous 0, a height of 100 is ignored, while 800 differs by more than 150
            // and is processed.
            if (Math.abs(keyboardHeight - previousKeyboardHeight) <= KEYBOARD_TRIGGER_PX) return;

            previousKeyboardHeight = keyboardHeight;
            // Counts as visible only above 15% of root height: with a 2000 px root, 800 is
            // visible, while 200 passes the trigger but still yields margin 0.
            keyboardVisible = keyboardHeight > rootHeight * 0.15f;
            animateInputLayoutMargin(resolveTargetInputBottomMargin(keyboardHeight));
            applyStageTranslation(true);
        };
    }

    private void applyStageTranslation(boolean animate) {
        if (chatStageView == null) return;

        int targetOffset = AiConversationMotionPolicy.resolveStageOffsetPx(
                keyboardVisible, voiceModeVisible, compactOffsetPx);
        // The field is updated to the target before animating, so a repeated call with the same
        // target returns early even mid-animation.
        if (currentStageOffset == targetOffset) return;

        currentStageOffset = targetOffset;
        // A negative translation shifts the stage up by the offset.
        float targetY = -targetOffset;

        if (!animate) {
            chatStageView.setTranslationY(targetY);
            return;
        }

        // Cancelling the running animation makes the new one start from the stage's current
        // position.
        chatStageView.animate().cancel();
        chatStageView.animate()
                .translationY(targetY)
                .setDuration(ANIM_DURATION_MS)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    private void animateInputLayoutMargin(int targetMargin) {
        if (inputLayout == null || currentInputBottomMargin == targetMargin) return;

        if (inputMarginAnimator != null) {
            inputMarginAnimator.cancel();
        }

        // Requires MarginLayoutParams here; getCurrentBottomMargin instead treats other params as
        // margin 0.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) inputLayout.getLayoutParams();
        inputMarginAnimator = ValueAnimator.ofInt(currentInputBottomMargin, targetMargin);
        inputMarginAnimator.setDuration(ANIM_DURATION_MS);
        inputMarginAnimator.setInterpolator(new DecelerateInterpolator());
        inputMarginAnimator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            params.bottomMargin = value;
            inputLayout.setLayoutParams(params);
            // Keeping the field in step each frame means a cancelled animation leaves the true
            // current margin as the next start value.
            currentInputBottomMargin = value;
        });
        inputMarginAnimator.start();
    }

    private int resolveTargetInputBottomMargin(int keyboardHeight) {
        if (!keyboardVisible) return 0;
        // The offset is computed as if the keyboard were shown. For example, keyboard 800, offset
        // 200 and spacing 16 give margin 616.
        int visibleEdge = AiConversationMotionPolicy.resolveStageOffsetPx(
                true, voiceModeVisible, compactOffsetPx);
        return Math.max(0, keyboardHeight - visibleEdge + imeSpacingPx);
    }

    private int getCurrentBottomMargin() {
        if (inputLayout == null) return 0;
        ViewGroup.LayoutParams params = inputLayout.getLayoutParams();
        return params instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) params).bottomMargin
                : 0;
    }

    public void onDestroy() {
        if (inputMarginAnimator != null) {
            inputMarginAnimator.cancel();
            inputMarginAnimator = null;
        }
        if (chatStageView != null) {
            chatStageView.animate().cancel();
            chatStageView.setTranslationY(0f);
        }
        if (inputLayout != null) {
            ViewGroup.LayoutParams params = inputLayout.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).bottomMargin = 0;
                inputLayout.setLayoutParams(params);
            }
        }
        // The listener must be removed from the root it was added to before the reference is
        // dropped.
        if (rootView != null && globalLayoutListener != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
        rootView = null;
        inputLayout = null;
        chatStageView = null;
        previousKeyboardHeight = 0;
        currentInputBottomMargin = 0;
        currentStageOffset = 0;
        compactOffsetPx = 0;
        imeSpacingPx = 0;
        keyboardVisible = false;
        voiceModeVisible = false;
        globalLayoutListener = null;
    }
}
