package com.pelratec.earphone.action;

import android.view.View;

/**
 * Routes clicks of the given views to onClick, which does nothing unless overridden.
 */
public interface ClickAction extends View.OnClickListener {

    default void setOnClickListener(View... views) {
        // Null entries are skipped, so views missing from a layout can be passed as they are.
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    @Override
    default void onClick(View view) {
    }
}
