// Small replacement for me.xfans.lib.voicewaveview.VoiceWaveView (VoiceWaveView library): a row of
// rounded bars (header, body, footer; heights in percent of the view height) whose body bars
// shift along every `duration` ms while started. The bar colour comes from android:color.
package me.xfans.lib.voicewaveview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VoiceWaveView extends View {

    private final List<Integer> mHeader = new ArrayList<>();
    private final List<Integer> mBody = new ArrayList<>();
    private final List<Integer> mFooter = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long mDuration = 200;
    private boolean mRunning;

    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            Collections.rotate(mBody, 1);
            invalidate();
            postDelayed(this, mDuration);
        }
    };

    public VoiceWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.color});
        mPaint.setColor(array.getColor(0, 0xFF3F86FF));
        array.recycle();
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setDuration(long duration) {
        mDuration = Math.max(16, duration);
    }

    public void addHeader(int percent) {
        mHeader.add(percent);
        invalidate();
    }

    public void addBody(int percent) {
        mBody.add(percent);
        invalidate();
    }

    public void addFooter(int percent) {
        mFooter.add(percent);
        invalidate();
    }

    public void start() {
        if (!mRunning) {
            mRunning = true;
            postDelayed(mStep, mDuration);
        }
    }

    public void stop() {
        mRunning = false;
        removeCallbacks(mStep);
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List<Integer> bars = new ArrayList<>(mHeader);
        bars.addAll(mBody);
        bars.addAll(mFooter);
        if (bars.isEmpty()) {
            return;
        }
        float slot = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / bars.size();
        float lineWidth = slot / 2;
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - lineWidth;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        mPaint.setStrokeWidth(lineWidth);
        for (int i = 0; i < bars.size(); i++) {
            float x = getPaddingLeft() + slot * i + slot / 2;
            float half = Math.max(0, Math.min(100, bars.get(i))) / 100f * height / 2;
            canvas.drawLine(x, centerY - half, x, centerY + half, mPaint);
        }
    }
}
