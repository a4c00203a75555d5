/*
 * Draws three translucent filled circles that grow from a set origin and fade as they expand,
 * clipped to the part of the view above the origin. An endlessly repeating linear animator sweeps
 * progress from 0 to 1 every 4.4 s, and onDraw offsets each ring by a third of a cycle.
 * startRipple makes the view visible and runs the animator. stopRipple fades the rings out over
 * 320 ms by scaling their alpha, then cancels the animator and hides the view. The running flag
 * ties these together, and drawing, restart on reattach and repeated start calls all check it.
 */
package com.pelratec.earphone.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.pelratec.earphone.R;

/**
 * 以原点为中心向外扩散的波纹，只绘制在原点上方的区域内。
 */
public class ScanRippleView extends View {

    private static final int RIPPLE_COUNT = 3;
    private static final long RIPPLE_DURATION_MS = 4400L;
    private static final float MAX_ALPHA = 0.22f;
    private static final float MIN_RADIUS_DP = 20f;
    private static final long FADE_OUT_DURATION_MS = 320L;

    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private ValueAnimator rippleAnimator;
    private ValueAnimator fadeOutAnimator;

    private float progress;
    private float rippleAlphaFactor = 1f;
    private float originX;
    private float originY;
    private boolean running;

    public ScanRippleView(Context context) {
        this(context, null);
    }

    public ScanRippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanRippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;

        ripplePaint.setStyle(Paint.Style.FILL);
        ripplePaint.setColor(ContextCompat.getColor(context, R.color.color_D9261C));
        // Stays invisible until startRipple; onDraw also draws nothing while running is false.
        setVisibility(INVISIBLE);
    }

    /**
     * Coordinates are in this view's own pixels. onDraw skips drawing while originY is 0 or less,
     * since the clip above the origin would then be empty.
     */
    public void setRippleOrigin(float x, float y) {
        originX = x;
        originY = y;
        invalidate();
    }

    public void startRipple() {
        // Cancelling a fade that is in progress runs finishRippleStop through its listener, which
        // clears running, so the code below restarts the ring animation.
        if (fadeOutAnimator != null) {
            fadeOutAnimator.cancel();
            fadeOutAnimator = null;
        }
        rippleAlphaFactor = 1f;

        // Already running with no fade: only a redraw is needed to show the restored full alpha.
        if (running) {
            invalidate();
            return;
        }
        running = true;
        setVisibility(VISIBLE);
        ensureAnimator();
        rippleAnimator.start();
    }

    public void stopRipple() {
        // Nothing is animating, so the view is hidden at once instead of fading.
        if (!running) {
            setVisibility(INVISIBLE);
            invalidate();
            return;
        }
        startFadeOut();
    }

    private void ensureAnimator() {
        // Built once and reused; finishRippleStop and detaching only cancel it.
        if (rippleAnimator != null) {
            return;
        }
        rippleAnimator = ValueAnimator.ofFloat(0f, 1f);
        rippleAnimator.setDuration(RIPPLE_DURATION_MS);
        rippleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rippleAnimator.setInterpolator(new LinearInterpolator());
        rippleAnimator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    private void startFadeOut() {
        if (fadeOutAnimator != null) {
            fadeOutAnimator.cancel();
        }
        // Fades from the current alpha factor down to 0, and onDraw multiplies each ring's alpha
        // by this factor.
        fadeOutAnimator = ValueAnimator.ofFloat(rippleAlphaFactor, 0f);
        fadeOutAnimator.setDuration(FADE_OUT_DURATION_MS);
        fadeOutAnimator.setInterpolator(new LinearInterpolator());
        fadeOutAnimator.addUpdateListener(animation -> {
            rippleAlphaFactor = (float) animation.getAnimatedValue();
            invalidate();
        });
        // Both end and cancel lead to finishRippleStop, so a fade that runs to its end or is
        // cancelled leaves the view stopped and hidden.
        fadeOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finishRippleStop();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                finishRippleStop();
            }
        });
        fadeOutAnimator.start();
    }

    private void finishRippleStop() {
        running = false;
        rippleAlphaFactor = 1f;
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
        }
        if (fadeOutAnimator != null) {
            // Removing the listeners means this animator cannot call finishRippleStop again after
            // its reference is dropped.
            fadeOutAnimator.removeAllListeners();
            fadeOutAnimator = null;
        }
        setVisibility(INVISIBLE);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancels the animator but leaves running set, so reattaching resumes the rings.
        if (running && rippleAnimator != null && !rippleAnimator.isStarted()) {
            rippleAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!running || originY <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float minRadius = MIN_RADIUS_DP * density;
        float maxRadius = calculateMaxRadius();

        canvas.save();
        // Only the band from the top edge down to originY is painted, so the lower half of each
        // circle is cut off.
        canvas.clipRect(0, 0, getWidth(), originY);

        for (int i = 0; i < RIPPLE_COUNT; i++) {
            // Rings sit a third of a cycle apart. At progress 0.5 the phases are 0.5, 0.833 and
            // 0.167, and the modulo wraps a ring back to the minimum radius once it passes 1.
            float phase = (progress + i / (float) RIPPLE_COUNT) % 1f;
            // Alpha falls linearly from 56 of 255 at phase 0 to 0 at the outer radius, and is
            // scaled down further during fade-out.
            int alpha = (int) (MAX_ALPHA * 255 * (1f - phase) * rippleAlphaFactor);
            ripplePaint.setAlpha(Math.max(alpha, 0));
            // The radius grows linearly with phase from 20 dp to the maximum radius.
            float radius = minRadius + (maxRadius - minRadius) * phase;
            canvas.drawCircle(originX, originY, radius, ripplePaint);
        }

        canvas.restore();
    }

    private float calculateMaxRadius() {
        // This is the distance from the origin to the farther top corner, so the largest ring
        // reaches both top corners. For example, width 1080, originX 540 and originY 900 give
        // hypot(540, 900) ≈ 1049.6.
        float maxX = Math.max(originX, getWidth() - originX);
        return (float) Math.hypot(maxX, originY);
    }
}
