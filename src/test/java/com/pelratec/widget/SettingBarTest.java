/*
 * Checks under Robolectric that SettingBar turns its bar_* XML attributes into the texts, right
 * text colour and line visibility of its child views, and that setRightText later changes the same
 * right TextView.
 */
package com.pelratec.widget;

import static org.junit.Assert.assertEquals;

import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelratec.widget.layout.SettingBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingBarTest {

    @Test
    public void readsBarAttributesAndSetsText() {
        // The values are plain strings, as in a layout file, so the colour and the boolean must be
        // parsed by SettingBar's attribute reading.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bar_leftText, "Language")
                .addAttribute(R.attr.bar_rightText, "English")
                .addAttribute(R.attr.bar_rightTextColor, "#ffff0000")
                .addAttribute(R.attr.bar_lineVisible, "false")
                .build();
        SettingBar bar = new SettingBar(RuntimeEnvironment.getApplication(), attrs);
        // The casts depend on SettingBar's child layout: child 0 is a row holding the left and
        // then the right TextView, and child 1 is the line checked below.
        ViewGroup row = (ViewGroup) bar.getChildAt(0);
        TextView left = (TextView) row.getChildAt(0);
        TextView right = (TextView) row.getChildAt(1);

        assertEquals("Language", left.getText().toString());
        assertEquals("English", right.getText().toString());
        // The hex literal is the same ARGB int as the parsed colour string, so no cast or mask is
        // needed to compare it.
        assertEquals(0xffff0000, right.getCurrentTextColor());
        // A false bar_lineVisible must give GONE rather than INVISIBLE, so the line takes no space
        // in the layout.
        assertEquals(View.GONE, bar.getChildAt(1).getVisibility());

        // The right TextView fetched earlier is checked again, so setRightText has to update that
        // existing view, not replace it.
        bar.setRightText("Deutsch");
        assertEquals("Deutsch", right.getText().toString());
    }
}
