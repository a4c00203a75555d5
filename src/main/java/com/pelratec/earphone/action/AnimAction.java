package com.pelratec.earphone.action;

import com.pelratec.earphone.R;

/**
 * Window animation styles for dialogs and popups.
 */
public interface AnimAction {

    /**
     * Style resource ids meant for a window's windowAnimations.
     */
    int ANIM_SCALE = R.style.ScaleAnimStyle;

    /**
     * BaseDialog applies this to any dialog whose vertical gravity is bottom.
     */
    int ANIM_BOTTOM = R.style.BottomAnimStyle;
}
