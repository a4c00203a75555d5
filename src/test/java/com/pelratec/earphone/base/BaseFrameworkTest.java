/*
 * Robolectric tests of the app's base classes: list adapter edits, fragment pager lookup by class
 * name, dialog builder show and dismiss, the wait dialog, and Bundle passing between activities.
 * Two small helpers give the abstract bases concrete forms: TextAdapter binds nothing, and Page
 * has no layout and no work of its own, so only the base behavior runs.
 */
package com.pelratec.earphone.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.ui.dialog.WaitDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseFrameworkTest {

    static class TextAdapter extends AppAdapter<String> {
        TextAdapter() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public BaseAdapter<?>.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(new View(getContext())) {
                @Override
                public void onBindView(int position) {
                }
            };
        }
    }

    /**
     * Layout id 0 and empty init hooks leave only what AppActivity itself does during setup.
     */
    public static class Page extends AppActivity {
        @Override
        protected int getLayoutId() {
            return 0;
        }

        @Override
        protected void initView() {
        }

        @Override
        protected void initData() {
        }
    }

    @Test
    public void adapterDataChanges() {
        TextAdapter adapter = new TextAdapter();
        assertNull(adapter.getData());
        assertEquals(0, adapter.getItemCount());
        // Data starts as null; this item, added before setData, is absent from the list checked
        // below, which holds only what came after setData.
        adapter.addItem("a");
        adapter.setData(new ArrayList<>(Arrays.asList("x", "y")));
        adapter.addItem("z");
        adapter.addItem(0, "w");
        // Index 99 lies past the end of the four items, yet the item lands last, so an
        // out-of-range index appends.
        adapter.addItem(99, "end");
        assertEquals(Arrays.asList("w", "x", "y", "z", "end"), adapter.getData());
        // After setItem(1) the list is w, X, y, z, end; removing index 0 leaves X, y, z, end, four
        // items with X first.
        adapter.setItem(1, "X");
        adapter.removeItem(0);
        assertEquals("X", adapter.getItem(0));
        assertEquals(4, adapter.getCount());
        assertEquals(4, adapter.getItemCount());
        adapter.clearData();
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void pagerFindsFragmentByClassName() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentPagerAdapter<Fragment> adapter = new FragmentPagerAdapter<>(activity);
        adapter.addFragment(new Fragment());
        adapter.addFragment(new DialogFragment());
        assertEquals(2, adapter.getCount());
        assertEquals(1, adapter.getFragmentIndex(DialogFragment.class.getName()));
        assertEquals(-1, adapter.getFragmentIndex(Page.class.getName()));
        // Lookups compare class names: the second fragment matches, while an unlisted class and
        // null both give -1.
        assertEquals(-1, adapter.getFragmentIndex(null));
    }

    @Test
    public void dialogBuilderShowsAndReportsEveryDismissal() {
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        WaitDialog.Builder builder = new WaitDialog.Builder(page);
        AtomicInteger dismissed = new AtomicInteger();
        builder.addOnDismissListener(dialog -> dismissed.incrementAndGet());
        assertFalse(builder.isShowing());
        builder.show();
        assertTrue(builder.isShowing());
        // Dismiss listeners are delivered through the main looper, so it is idled before checking;
        // the final count of 2 shows the listener stays registered across a second show.
        builder.dismiss();
        shadowOf(page.getMainLooper()).idle();
        assertFalse(builder.isShowing());
        builder.show();
        assertTrue(builder.isShowing());
        builder.dismiss();
        shadowOf(page.getMainLooper()).idle();
        assertEquals(2, dismissed.get());
    }

    @Test
    public void waitDialogFollowsShowAndHide() {
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        page.showDialog("loading");
        assertTrue(page.isShowDialog());
        // A data result closes the wait dialog that showDialog opened.
        page.onDataResult(0, "ok", null);
        assertFalse(page.isShowDialog());
    }

    @Test
    public void toClassBundleReachesGetBundle() {
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        Bundle bundle = new Bundle();
        bundle.putInt("device_type", 1);
        page.toClass(Page.class, bundle);
        Intent next = shadowOf(page).getNextStartedActivity();
        Page started = Robolectric.buildActivity(Page.class, next).create().get();
        // The extras reach the started activity through getBundle, while the first page, started
        // without extras, gets null.
        assertEquals(1, started.getBundle().getInt("device_type"));
        assertNull(page.getBundle());
    }
}
