/*
 * Record button that turns touches into start and finish callbacks on an OnLongPressListener, in
 * one of two modes chosen by setInteractionMode. In long-press mode, a press held for 150 ms
 * starts recording through a main-thread Handler, and lifting, sliding off the view or cancelling
 * ends it. In click-toggle mode, each tap flips between recording and idle; when the host manages
 * the state, a tap is only reported and the button waits for applyToggleRecordingState. Both modes
 * share startTime and the idle and recording text resources, and both report any recording shorter
 * than 1000 ms as too short.
 */
package com.pelratec.earphone.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;

/**
 * 支持"按住说话"和"点击开始/停止"两种交互方式。
 * <ul>
 *   <li>MODE_LONG_PRESS  —— 长按说话（默认）</li>
 *   <li>MODE_CLICK_TOGGLE —— 点击开始，再次点击停止</li>
 * </ul>
 * 可在 XML 或代码中使用。
 */

public class RecordButtonView extends LinearLayout {

    /** 按住说话模式 */
    public static final int MODE_LONG_PRESS   = 0;
    /** 点击开始/停止模式 */
    public static final int MODE_CLICK_TOGGLE = 1;



    /**
     * A tap released within this many milliseconds never starts recording, because reset removes
     * the pending runnable before it runs.
     */
    private static final long START_RECORD_DELAY    = 150L;
    /**
     * Finish callbacks pass true when less than this has passed since startTime. For example,
     * starting at 10000 ms and stopping at 10800 ms gives 800 < 1000, so tooShortTime is true.
     */
    private static final long MIN_RECORD_TIME       = 1000L;

    private AppActivity activity;
    private AppCompatImageView mIvRecord;
    private TextView mTvRecord;
    private OnLongPressListener listener;

    /**
     * Set by every start path (delayed long press, toggle start, host apply with true) and read by
     * every finish path to compute tooShortTime.
     */
    private long startTime;
    /**
     * True only from the delayed start until reset. finishLongPress leaves it set, so ACTION_UP
     * relies on the reset that follows it.
     */
    private boolean isLongPressing = false;
    private boolean isToggleRecording = false;

    /**
     * Bound to the main looper so the delayed start runs on the UI thread, where it updates
     * mTvRecord.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable runnable;

    private float downX, downY;
    private Rect viewRect = new Rect();

    private int interactionMode = MODE_LONG_PRESS;

    /** 待机状态文案 */
    private int idleTextRes = R.string.app_ai_home_translation_speak_start;
    /** 录音中状态文案 */
    private int recordingTextRes = R.string.app_ai_home_translation_speaking;
    /** true 时由宿主接管点击后的文字切换与回调，不再自动 startToggleRecording / finishToggleRecording */
    private boolean clickToggleManagedByHost = false;


    public interface OnLongPressListener {
        void onPressStart();
        void onPressFinish(boolean tooShortTime);
    }

    public RecordButtonView(Context context) {
        super(context);
        init(context);
    }

    public RecordButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Created once, so that removeCallbacks in reset matches the same instance that
        // ACTION_DOWN posted.
        runnable = () -> startLongPressCheck();
        inflate(context, R.layout.view_record_button, this);
        mIvRecord = findViewById(R.id.iv_record);
        mTvRecord = findViewById(R.id.tv_record);
    }

    @Override
    public boolean performLongClick() {
        // 拦截系统长按，由 onTouchEvent 中的 Handler 接管
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the button is disabled, an up or cancel still clears a pending or active long
        // press without notifying the listener. Returning false leaves the touch unconsumed.
        if (!isEnabled()) {
            if (event.getAction() == MotionEvent.ACTION_CANCEL
                    || event.getAction() == MotionEvent.ACTION_UP) {
                reset();
            }
            return false;
        }

        if (interactionMode == MODE_CLICK_TOGGLE) {
            return handleClickToggleTouch(event);
        }

        return handleLongPressTouch(event);
    }

    // ────────────────── CLICK_TOGGLE 模式 ──────────────────

    private boolean handleClickToggleTouch(MotionEvent event) {
        // ACTION_DOWN and moves fall through to the final return true, which keeps this view
        // receiving the rest of the gesture; only the release decides anything.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // In host-managed mode isToggleRecording is not changed here, so repeated taps
                // keep reporting onPressStart until the host calls
                // applyToggleRecordingState(true).
                if (clickToggleManagedByHost) {
                    if (listener != null) {
                        if (isToggleRecording) {
                            boolean tooShortTime = System.currentTimeMillis() - startTime < MIN_RECORD_TIME;
                            listener.onPressFinish(tooShortTime);
                        } else {
                            listener.onPressStart();
                        }
                    }
                    performClick();
                } else {
                    if (isToggleRecording) {
                        finishToggleRecording();
                    } else {
                        startToggleRecording();
                    }
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends a self-managed recording with the usual finish
                // callback. A host-managed recording is left for the host to end.
                if (!clickToggleManagedByHost && isToggleRecording) {
                    finishToggleRecording();
                }
                return true;
        }
        return true;
    }

    // ────────────────── LONG_PRESS 模式 ──────────────────

    private boolean handleLongPressTouch(MotionEvent event) {
        // Refreshed on every event because the view may have moved. It is in screen coordinates,
        // matching the raw touch coordinates tested in ACTION_MOVE.
        getGlobalVisibleRect(viewRect);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                // Recording starts only if this runnable survives 150 ms; an earlier up or cancel
                // removes it through reset.
                handler.postDelayed(runnable, START_RECORD_DELAY);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Sliding outside the visible bounds ends an active recording the same way a
                // cancel does, including the tooShortTime check. Later moves do nothing because
                // reset has cleared isLongPressing.
                if (isLongPressing && !viewRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    cancelLongPress();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isLongPressing) {
                    // The finish callback fires only if the delayed start already ran. reset then
                    // clears the flag and any start that is still pending.
                    finishLongPress();
                }
                reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelLongPress();
                reset();
                break;
        }
        return true;
    }

    private void startLongPressCheck() {
        isLongPressing = true;
        startTime = System.currentTimeMillis();
        mTvRecord.setText(recordingTextRes);
        if (listener != null) {
            listener.onPressStart();
        }
    }

    public void setTvRecord(int strId) {
        mTvRecord.setText(strId);
    }

    /**
     * 切换交互模式。
     * <pre>
     *   setInteractionMode(RecordButtonView.MODE_LONG_PRESS);   // 按住说话
     *   setInteractionMode(RecordButtonView.MODE_CLICK_TOGGLE);  // 点击开始/停止
     * </pre>
     */
    public void setInteractionMode(int mode) {
        this.interactionMode = mode;
        // Clears long-press state and the toggle flag without calling the listener, so switching
        // mode in the middle of a recording ends it silently.
        reset();
        isToggleRecording = false;
        mTvRecord.setText(idleTextRes);
    }

    /**
     * 设置待机与录音中两种状态的文案。
     */
    public void setRecordText(int idleResId, int recordingResId) {
        this.idleTextRes = idleResId;
        this.recordingTextRes = recordingResId;
        // While recording, only the stored IDs change; the new idle text appears at the next
        // return to idle.
        if (!isLongPressing && !isToggleRecording) {
            mTvRecord.setText(idleResId);
        }
    }

    /**
     * 为 true 时，{@link #MODE_CLICK_TOGGLE} 下点击仅驱动与 {@link OnLongPressListener} 一致的回调，
     * 是否切换待机/录音由 {@link #applyToggleRecordingState(boolean)} 或 {@link #forceResetRecordState()} 驱动。
     */
    public void setClickToggleManagedByHost(boolean managed) {
        this.clickToggleManagedByHost = managed;
        if (interactionMode == MODE_CLICK_TOGGLE) {
            // Resyncs the label with the current toggle flag so that handing control to or from
            // the host does not leave the wrong text.
            mTvRecord.setText(isToggleRecording ? recordingTextRes : idleTextRes);
        }
    }

    /**
     * 由宿主在开始/停止采集后同步 {@link #isRecording()} 与按钮文案。
     */
    public void applyToggleRecordingState(boolean recording) {
        isToggleRecording = recording;
        if (recording) {
            // startTime moves only on a start, so the next tooShortTime is measured from the last
            // applyToggleRecordingState(true).
            startTime = System.currentTimeMillis();
        }
        mTvRecord.setText(recording ? recordingTextRes : idleTextRes);
    }

    /**
     * 判断当前是否处于录音中。
     */
    public boolean isRecording() {
        return isLongPressing || isToggleRecording;
    }

    /**
     * 重置按钮状态：恢复文字、清除录音标志，并触发录音完成回调（如果正在录音）。
     */
    public void resetRecordState() {
        // Reports a finish, with the same too-short rule, only if either mode was recording; an
        // idle button only has its text reset.
        if (isLongPressing || isToggleRecording) {
            boolean tooShortTime = System.currentTimeMillis() - startTime < MIN_RECORD_TIME;
            if (listener != null) {
                listener.onPressFinish(tooShortTime);
            }
        }
        mTvRecord.setText(idleTextRes);
        reset();
        isToggleRecording = false;
    }

    /**
     * 重置按钮状态，不触发 {@link OnLongPressListener#onPressFinish(boolean)}。
     */
    public void forceResetRecordState() {
        mTvRecord.setText(idleTextRes);
        reset();
        isToggleRecording = false;
    }

    @Override
    public void cancelLongPress() {
        if (isLongPressing) {
            mTvRecord.setText(idleTextRes);
            boolean tooShortTime = System.currentTimeMillis() - startTime < MIN_RECORD_TIME;
            if (listener != null) {
                listener.onPressFinish(tooShortTime);
            }
        }
        reset();
    }

    private void finishLongPress() {
        mTvRecord.setText(idleTextRes);
        boolean tooShortTime = System.currentTimeMillis() - startTime < MIN_RECORD_TIME;
        if (listener != null) {
            listener.onPressFinish(tooShortTime);
        }
    }

    // ────────────────── 点击切换录音 ──────────────────

    private void startToggleRecording() {
        isToggleRecording = true;
        startTime = System.currentTimeMillis();
        mTvRecord.setText(recordingTextRes);
        if (listener != null) {
            listener.onPressStart();
        }
    }

    private void finishToggleRecording() {
        // The flag is cleared before the callback, so a listener that calls isRecording sees false
        // unless a long press is also active.
        isToggleRecording = false;
        mTvRecord.setText(idleTextRes);
        boolean tooShortTime = System.currentTimeMillis() - startTime < MIN_RECORD_TIME;
        if (listener != null) {
            listener.onPressFinish(tooShortTime);
        }
    }

    private void reset() {
        // Removing the runnable stops a start that is still waiting out START_RECORD_DELAY. The
        // toggle flag is untouched, so callers that need it cleared do that separately.
        handler.removeCallbacks(runnable);
        isLongPressing = false;
    }

    /**
     * With a null listener, every start and finish only changes the label text.
     */
    public void setOnRecordListener(AppActivity activity, OnLongPressListener listener) {
        this.activity = activity;
        this.listener = listener;
    }
}
