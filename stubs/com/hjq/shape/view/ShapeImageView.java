// Small replacement for com.hjq.shape.view.ShapeImageView (hjq ShapeView library): a plain AppCompatImageView.
package com.hjq.shape.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ShapeImageView extends AppCompatImageView {

    /**
     * Ignores the library's shape XML attributes.
     */
    public ShapeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
