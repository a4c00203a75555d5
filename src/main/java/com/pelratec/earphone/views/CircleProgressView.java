package com.pelratec.earphone.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.pelratec.earphone.R;

/**
 * A ring filled clockwise from the top by progress / maxProgress; the filled part takes the
 * warning colour while progress is at or below warningThreshold.
 */
public class CircleProgressView extends View {

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final int mProgressColor;
    private final int mWarningColor;
    private final int mWarningThreshold;
    private final int mMaxProgress;
    private int mProgress;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView);
        float density = getResources().getDisplayMetrics().density;
        mBackgroundPaint.setColor(array.getColor(R.styleable.CircleProgressView_backgroundColor, 0xFFE6E6E6));
        mProgressColor = array.getColor(R.styleable.CircleProgressView_progressColor, 0xFF7AFC0F);
        mWarningColor = array.getColor(R.styleable.CircleProgressView_warningColor, 0xFFD9261C);
        mWarningThreshold = array.getInt(R.styleable.CircleProgressView_warningThreshold, 20);
        mMaxProgress = Math.max(1, array.getInt(R.styleable.CircleProgressView_maxProgress, 100));
        mProgress = array.getInt(R.styleable.CircleProgressView_progress, 0);
        float ringWidth = array.getDimension(R.styleable.CircleProgressView_ringWidth, 4 * density);
        array.recycle();
        for (Paint paint : new Paint[]{mBackgroundPaint, mProgressPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ringWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(mMaxProgress, progress));
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = mBackgroundPaint.getStrokeWidth() / 2;
        mOval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        float size = Math.min(mOval.width(), mOval.height());
        mOval.inset((mOval.width() - size) / 2, (mOval.height() - size) / 2);
        canvas.drawArc(mOval, 0, 360, false, mBackgroundPaint);
        if (mProgress > 0) {
            mProgressPaint.setColor(mProgress <= mWarningThreshold ? mWarningColor : mProgressColor);
            canvas.drawArc(mOval, -90, 360f * mProgress / mMaxProgress, false, mProgressPaint);
        }
    }
}
