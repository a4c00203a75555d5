package com.pelratec.earphone.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * Loading ring: a track, an arc filled clockwise from the top by progress / maxProgress, a large
 * centre text and a smaller text below it.
 */
public class LoadingCircleProgressView extends View {

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private float mMaxProgress = 100;
    private int mProgress;
    private String mCenterText;
    private String mSubText;

    public LoadingCircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(6 * density);
        mTrackPaint.setColor(0xFFE6E6E6);
        mArcPaint.set(mTrackPaint);
        mArcPaint.setColor(0xFFD9261C);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mCenterPaint.setTextAlign(Paint.Align.CENTER);
        mCenterPaint.setFakeBoldText(true);
        mCenterPaint.setColor(0xFF333333);
        mCenterPaint.setTextSize(22 * density);
        mSubPaint.setTextAlign(Paint.Align.CENTER);
        mSubPaint.setColor(0xFF595959);
        mSubPaint.setTextSize(12 * density);
    }

    public void setMaxProgress(float maxProgress) {
        mMaxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public void setCenterText(String text) {
        mCenterText = text;
        invalidate();
    }

    public void setSubText(String text) {
        mSubText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = mTrackPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        mOval.set(cx - size / 2 + half, cy - size / 2 + half, cx + size / 2 - half, cy + size / 2 - half);
        canvas.drawArc(mOval, 0, 360, false, mTrackPaint);
        if (mMaxProgress > 0 && mProgress > 0) {
            canvas.drawArc(mOval, -90, 360f * Math.min(1f, mProgress / mMaxProgress), false, mArcPaint);
        }
        if (!TextUtils.isEmpty(mCenterText)) {
            canvas.drawText(mCenterText, cx, cy - (mCenterPaint.ascent() + mCenterPaint.descent()) / 2, mCenterPaint);
        }
        if (!TextUtils.isEmpty(mSubText)) {
            canvas.drawText(mSubText, cx, cy + mCenterPaint.getTextSize() / 2 - mSubPaint.ascent() + half, mSubPaint);
        }
    }
}
