// Small replacement for com.hjq.bar.OnTitleBarListener (hjq TitleBar library): clicks on the
// left and right parts of a TitleBar.
package com.hjq.bar;

public interface OnTitleBarListener {

    default void onLeftClick(TitleBar titleBar) {}

    default void onRightClick(TitleBar titleBar) {}
}
