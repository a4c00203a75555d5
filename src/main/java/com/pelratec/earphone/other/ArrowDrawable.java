/*
 * Draws a bubble background: the builder collects sizes, colour and arrow placement, apply pads
 * the view and installs a new drawable, and each bounds change rebuilds one Path holding the
 * rounded body and the arrow triangle, which draw fills with a single paint. The shadow comes from
 * that paint's shadow layer, so the body is inset by the shadow size on every side to leave room
 * for the blur.
 */
package com.pelratec.earphone.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Bubble background: a rounded rectangle with an arrow on one side (arrowOrientation), placed
 * along that side by arrowGravity and shifted by arrowOffsetX, inside an optional soft shadow.
 */
public final class ArrowDrawable extends Drawable {

    /**
     * ARGB black with alpha 0x33, about 20% of full opacity.
     */
    private static final int SHADOW_COLOR = 0x33000000;

    /**
     * The builder is kept by reference: later setter calls on it change the geometry at the next
     * bounds change, but not the colour or shadow, which the constructor has already copied into
     * mPaint.
     */
    private final Builder mBuilder;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    private ArrowDrawable(Builder builder) {
        mBuilder = builder;
        mPaint.setColor(builder.mBackgroundColor);
        if (builder.mShadowSize > 0) {
            mPaint.setShadowLayer(builder.mShadowSize, 0, 0, SHADOW_COLOR);
        }
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        Builder b = mBuilder;
        int arrow = b.mArrowHeight;
        // Example: bounds 0,0,200,100, shadow 4, arrow 12, orientation TOP; the inset gives
        // 4,4,196,96, then top += 12 gives 4,16,196,96, which leaves room for the arrow above the
        // body.
        RectF body = new RectF(bounds);
        body.inset(b.mShadowSize, b.mShadowSize);
        switch (b.mArrowOrientation) {
            case Gravity.LEFT: body.left += arrow; break;
            case Gravity.RIGHT: body.right -= arrow; break;
            case Gravity.BOTTOM: body.bottom -= arrow; break;
            // Every orientation other than LEFT, RIGHT or BOTTOM takes this branch, so the arrow
            // is drawn on top.
            default: body.top += arrow; break;
        }
        mPath.reset();
        mPath.addRoundRect(body, b.mRadius, b.mRadius, Path.Direction.CW);
        if (arrow <= 0) {
            return;
        }
        boolean vertical = b.mArrowOrientation == Gravity.LEFT || b.mArrowOrientation == Gravity.RIGHT;
        float start = vertical ? body.top : body.left;
        float end = vertical ? body.bottom : body.right;
        // Half the triangle's base equals its height, so the base is twice the height and the tip
        // forms a right angle.
        float half = arrow;
        float center;
        // The start and end placements keep the base clear of the rounded corner: with radius 16,
        // arrow 12 and a top side starting at x=4, center is 4+16+12=32 and the base runs from 20
        // to 44.
        if (b.mArrowGravity == Gravity.LEFT || b.mArrowGravity == Gravity.TOP) {
            center = start + b.mRadius + half;
        } else if (b.mArrowGravity == Gravity.RIGHT || b.mArrowGravity == Gravity.BOTTOM) {
            center = end - b.mRadius - half;
        } else {
            center = (start + end) / 2;
        }
        // The offset moves only arrows on the top or bottom side; for left and right sides it is
        // ignored.
        if (!vertical) {
            center += b.mArrowOffsetX;
        }
        switch (b.mArrowOrientation) {
            case Gravity.LEFT:
                triangle(body.left, center - half, body.left - arrow, center, body.left, center + half);
                break;
            case Gravity.RIGHT:
                triangle(body.right, center - half, body.right + arrow, center, body.right, center + half);
                break;
            case Gravity.BOTTOM:
                triangle(center - half, body.bottom, center, body.bottom + arrow, center + half, body.bottom);
                break;
            default:
                triangle(center - half, body.top, center, body.top - arrow, center + half, body.top);
                break;
        }
    }

    private void triangle(float x1, float y1, float x2, float y2, float x3, float y3) {
        mPath.moveTo(x1, y1);
        mPath.lineTo(x2, y2);
        mPath.lineTo(x3, y3);
        mPath.close();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static final class Builder {

        private int mArrowOrientation = Gravity.TOP;
        private int mArrowGravity = Gravity.CENTER;
        private int mArrowHeight;
        private int mArrowOffsetX;
        private int mShadowSize;
        private int mBackgroundColor = 0xFFFFFFFF;
        private final int mRadius;

        /**
         * Height and radius start at 6dp and 8dp in pixels, for example 18 and 24 at density 3;
         * the radius is final and has no setter.
         */
        public Builder(Context context) {
            float density = context.getResources().getDisplayMetrics().density;
            mArrowHeight = Math.round(6 * density);
            mRadius = Math.round(8 * density);
        }

        /** The side the arrow is on: Gravity.TOP, BOTTOM, LEFT or RIGHT. */
        public Builder setArrowOrientation(int orientation) {
            mArrowOrientation = orientation;
            return this;
        }

        /** Where along its side the arrow sits: Gravity.LEFT/TOP, CENTER, RIGHT/BOTTOM. */
        public Builder setArrowGravity(int gravity) {
            mArrowGravity = gravity;
            return this;
        }

        public Builder setArrowHeight(int height) {
            mArrowHeight = height;
            return this;
        }

        public Builder setArrowOffsetX(int offset) {
            mArrowOffsetX = offset;
            return this;
        }

        public Builder setShadowSize(int size) {
            mShadowSize = size;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        /** Sets the bubble as the view's background and pads the view so its content stays inside. */
        public void apply(View view) {
            if (mShadowSize > 0) {
                // The blur of Paint.setShadowLayer is drawn only in software.
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            int s = mShadowSize;
            int a = mArrowHeight;
            // The padding matches the body: the shadow size on every side plus the arrow height on
            // the arrow's side only; for example shadow 4, arrow 18 and TOP give 4,22,4,4.
            view.setPadding(s + (mArrowOrientation == Gravity.LEFT ? a : 0),
                    s + (mArrowOrientation == Gravity.TOP ? a : 0),
                    s + (mArrowOrientation == Gravity.RIGHT ? a : 0),
                    s + (mArrowOrientation == Gravity.BOTTOM ? a : 0));
            view.setBackground(new ArrowDrawable(this));
        }
    }
}
