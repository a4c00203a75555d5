/*
 * Types text into the view one character at a time, appending the next character of fullText every
 * delayMillis milliseconds through a Runnable that posts itself again on the main thread.
 * setTextWithAnimation resets the state and calls start, and pause, resume, complete and stop
 * control that same Runnable while reporting running changes to the optional listener. After the
 * last character, the next run calls complete, which clears pending posts and marks the text
 * finished. Detaching from the window drops every pending post.
 */
package com.pelratec.earphone.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 逐字显示文字动画的 TextView
 */
public class TyperTextView extends TextView {
    public TyperTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TyperTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private String fullText = "";
    /**
     * Index of the next character to append; equals fullText length once typing has finished.
     */
    private int currentIndex = 0;
    private int delayMillis = 30;
    private boolean isRunning = false;
    private Handler handler;
    private Runnable characterAdder;

    private OnTextRunningListener listener;
    public interface OnTextRunningListener {
        void isTextRunning(boolean isRunning);
    }

    private void init() {
        // Steps are posted to the main looper, so append runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 设置需要展示动画的完整文本。
     */
    public void setTextWithAnimation(String text, OnTextRunningListener listener) {
        // The listener is kept for later calls too, and typing uses the current delayMillis, which
        // starts at 30 ms.
        this.listener = listener;
        setTextWithAnimation(text, delayMillis);
    }

    public void setTextWithAnimation(String text, int delay) {
        this.fullText = text != null ? text : "";
        this.delayMillis = delay;
        // Pending steps for the previous text are removed before the reset, so two texts never
        // interleave.
        handler.removeCallbacks(characterAdder);
        characterAdder = null;
        currentIndex = 0;
        isRunning = false;
        setText("");
        start();
    }

    /**
     * 启动逐字追加动画。
     */
    public void start(){
        // Each start builds a new Runnable, and this guard stops a second chain from being posted
        // while one is active.
        if (isRunning || currentIndex >= fullText.length()) return; // 正在运行或已经结束了
        isRunning = true;
        if(listener != null)
            listener.isTextRunning(isRunning);
        characterAdder  = new Runnable() {
            @Override
            public void run() {
                if (currentIndex < fullText.length()) {
                    append(String.valueOf(fullText.charAt(currentIndex)));
                    currentIndex++;
                    // The chain posts itself again only while isRunning is true, so clearing the
                    // flag ends it after the current step.
                    if (isRunning)
                        handler.postDelayed(this,delayMillis);
                } else {
                    // One extra step after the last character calls complete, which clears the
                    // flag and tells the listener typing stopped.
                    complete();
                }
            }
        };
        handler.post(characterAdder);
    }
    /**
     * 暂停动画
     */
    public void pause() {
        isRunning = false;
        if(listener != null)
            listener.isTextRunning(isRunning);
        handler.removeCallbacks(characterAdder);
    }

    /**
     * 恢复动画
     */
    public void resume() {
        if(currentIndex >= fullText.length()) return;
        isRunning = true;
        if(listener != null)
            listener.isTextRunning(isRunning);
        // Posts the Runnable that start built for the current text, continuing from currentIndex.
        handler.post(characterAdder);
    }

    /**
     * 直接完成动画
     */
    public void complete() {
        isRunning = false;
        if(listener != null)
            listener.isTextRunning(isRunning);
        handler.removeCallbacks(characterAdder);
        characterAdder = null;
        // Appends the untyped rest in one step; example: fullText "hello" with currentIndex 2
        // appends "llo".
        append(fullText.substring(currentIndex));
        currentIndex = fullText.length();
    }
    /**
     * 停止并重置动画
     */
    public void stop() {
        isRunning = false;
        if(listener != null)
            listener.isTextRunning(isRunning);
        handler.removeCallbacks(characterAdder);
        // Clears the view but keeps fullText, so a later start types it again from the first
        // character.
        setText("");
        currentIndex = 0;
    }

    /**
     * 设置动画速度
     * @param delayMillis 每个字符出现的延迟时间(毫秒)
     */
    public void setTypingSpeed(int delayMillis) {
        // Takes effect at the next posted step, because each step reads delayMillis when it posts
        // itself again.
        this.delayMillis = delayMillis;
    }

    /**
     * 检查当前动画是否正在运行
     */
    public boolean isTyping() {
        return isRunning;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops every pending step so none runs after the view leaves the window.
        handler.removeCallbacksAndMessages(null);
    }
}
