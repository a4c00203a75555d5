// Small replacement for com.hjq.shape.view.ShapeEditText (hjq ShapeView library): a plain AppCompatEditText.
package com.hjq.shape.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class ShapeEditText extends AppCompatEditText {

    /**
     * Ignores the library's shape XML attributes.
     */
    public ShapeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
