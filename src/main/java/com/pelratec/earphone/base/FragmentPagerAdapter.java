package com.pelratec.earphone.base;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over a list of fragments added in page order; only the current page is resumed.
 */
public class FragmentPagerAdapter<F extends Fragment> extends androidx.fragment.app.FragmentPagerAdapter {

    private final List<F> mFragmentSet = new ArrayList<>();

    public FragmentPagerAdapter(FragmentActivity activity) {
        // With this behavior, pages off screen stop at STARTED and only the visible page reaches
        // onResume.
        super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public F getItem(int position) {
        // A position outside the list throws IndexOutOfBoundsException.
        return mFragmentSet.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentSet.size();
    }

    public void addFragment(F fragment) {
        mFragmentSet.add(fragment);
        // Without this notify, the pager keeps the old count and never shows the new page.
        notifyDataSetChanged();
    }

    /**
     * Index of the first page of the given class name, or -1 (also for null).
     */
    public int getFragmentIndex(String className) {
        for (int i = 0; className != null && i < mFragmentSet.size(); i++) {
            // Matches the exact runtime class name only. A subclass has its own name and does not
            // match.
            if (className.equals(mFragmentSet.get(i).getClass().getName())) {
                return i;
            }
        }
        return -1;
    }
}
