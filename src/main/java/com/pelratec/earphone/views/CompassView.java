package com.pelratec.earphone.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.pelratec.earphone.R;

/**
 * Compass dial turned against the heading set with setRotate, so its N mark points north. It has
 * divideCount ticks (the four cardinal ones in mainLineColor, every 30 degrees in keyLineColor),
 * angle labels every 30 degrees and N/E/S/W; a fixed pointer and the heading in degrees sit at
 * the top edge. isDebug draws the centre cross.
 */
public class CompassView extends View {

    private static final String[] ORIENTATIONS = {"N", "E", "S", "W"};

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPointer = new Path();
    private final int mAngleTextColor;
    private final int mDivideCount;
    private final int mEdgeTextColor;
    private final boolean mDebug;
    private final int mKeyLineColor;
    private final int mLineColor;
    private final int mMainLineColor;
    private final int mOrientationTextColor;
    private final float mDensity;
    private float mRotate;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CompassView);
        mAngleTextColor = array.getColor(R.styleable.CompassView_cv_angleTextColor, 0xFF999999);
        mDivideCount = Math.max(4, array.getInt(R.styleable.CompassView_cv_divideCount, 120));
        mEdgeTextColor = array.getColor(R.styleable.CompassView_cv_edgeTextColor, 0xFF333333);
        mDebug = array.getBoolean(R.styleable.CompassView_cv_isDebug, false);
        mKeyLineColor = array.getColor(R.styleable.CompassView_cv_keyLineColor, 0xFF595959);
        mLineColor = array.getColor(R.styleable.CompassView_cv_lineColor, 0xFFCCCCCC);
        mMainLineColor = array.getColor(R.styleable.CompassView_cv_mainLineColor, 0xFFD9261C);
        mOrientationTextColor = array.getColor(R.styleable.CompassView_cv_orientationTextColor, 0xFF333333);
        array.recycle();
        mDensity = getResources().getDisplayMetrics().density;
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** @param degree the heading, 0 = north, clockwise */
    public void setRotate(float degree) {
        mRotate = degree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float edgeText = 14 * mDensity;
        float radius = Math.min(cx, cy) - edgeText * 2;
        if (radius <= 0) {
            return;
        }
        int heading = Math.round(((mRotate % 360) + 360) % 360) % 360;
        mTextPaint.setColor(mEdgeTextColor);
        mTextPaint.setTextSize(edgeText);
        canvas.drawText(heading + "°", cx, cy - radius - edgeText * 0.9f, mTextPaint);
        mPointer.reset();
        mPointer.moveTo(cx, cy - radius + 2 * mDensity);
        mPointer.lineTo(cx - 5 * mDensity, cy - radius - 6 * mDensity);
        mPointer.lineTo(cx + 5 * mDensity, cy - radius - 6 * mDensity);
        mPointer.close();
        mLinePaint.setColor(mMainLineColor);
        canvas.drawPath(mPointer, mLinePaint);

        canvas.save();
        canvas.rotate(-mRotate, cx, cy);
        for (int i = 0; i < mDivideCount; i++) {
            float angle = 360f * i / mDivideCount;
            boolean main = angle % 90 == 0;
            boolean key = angle % 30 == 0;
            mLinePaint.setColor(main ? mMainLineColor : key ? mKeyLineColor : mLineColor);
            mLinePaint.setStrokeWidth((key ? 2 : 1) * mDensity);
            float length = (main ? 14 : key ? 10 : 6) * mDensity;
            canvas.save();
            canvas.rotate(angle, cx, cy);
            canvas.drawLine(cx, cy - radius, cx, cy - radius + length, mLinePaint);
            if (key) {
                mTextPaint.setColor(mAngleTextColor);
                mTextPaint.setTextSize(10 * mDensity);
                canvas.drawText(String.valueOf(Math.round(angle)), cx, cy - radius + 26 * mDensity, mTextPaint);
            }
            if (main) {
                mTextPaint.setColor(mOrientationTextColor);
                mTextPaint.setTextSize(18 * mDensity);
                canvas.drawText(ORIENTATIONS[Math.round(angle) / 90], cx, cy - radius + 48 * mDensity, mTextPaint);
            }
            canvas.restore();
        }
        canvas.restore();

        if (mDebug) {
            mLinePaint.setColor(mLineColor);
            mLinePaint.setStrokeWidth(mDensity);
            canvas.drawLine(cx - radius, cy, cx + radius, cy, mLinePaint);
            canvas.drawLine(cx, cy - radius, cx, cy + radius, mLinePaint);
        }
    }
}
