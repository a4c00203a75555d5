// Small replacement for com.hjq.shape.builder.ShapeDrawableBuilder (hjq ShapeView library):
// builds a GradientDrawable from the solid/stroke colours set on it and puts it behind the view.
package com.hjq.shape.builder;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class ShapeDrawableBuilder {

    private final View mView;
    private final GradientDrawable mDrawable;
    private final int mStrokeWidth;

    public ShapeDrawableBuilder(View view) {
        mView = view;
        // A GradientDrawable background from XML keeps its shape and corners; colours are replaced.
        Drawable background = view.getBackground();
        if (background instanceof GradientDrawable && background.getConstantState() != null) {
            mDrawable = (GradientDrawable) background.getConstantState().newDrawable().mutate();
        } else {
            mDrawable = new GradientDrawable();
        }
        // Stroke width is fixed near 1dp here; the library uses a width set per view.
        mStrokeWidth = Math.max(1, Math.round(view.getResources().getDisplayMetrics().density));
    }

    public ShapeDrawableBuilder setSolidColor(int color) {
        mDrawable.setColor(color);
        return this;
    }

    public ShapeDrawableBuilder setStrokeColor(int color) {
        mDrawable.setStroke(mStrokeWidth, color);
        return this;
    }

    public void intoBackground() {
        mView.setBackground(mDrawable);
    }
}
