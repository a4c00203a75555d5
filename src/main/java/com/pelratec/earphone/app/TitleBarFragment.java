package com.pelratec.earphone.app;

/**
 * Base of the main tabs, whose layouts carry their own title area.
 */
public abstract class TitleBarFragment<A extends AppActivity> extends AppFragment<A> {
}
