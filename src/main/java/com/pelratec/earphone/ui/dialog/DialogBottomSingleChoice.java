/*
 * Bottom, full-width dialog that builds one radio button per ChoiceItem and reports the checked
 * one to an OnSelectListener on confirm. Each button's id equals its list index, so the checked id
 * doubles as the index into mItems. Call setItems before setSelectedIndex, because an index set on
 * an empty list resets to 0; setItems reapplies the stored index after rebuilding.
 */
package com.pelratec.earphone.ui.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.pelratec.earphone.R;
import com.pelratec.earphone.base.BaseDialog;
import com.pelratec.earphone.utils.DensyUtil;

import java.util.ArrayList;
import java.util.List;

public final class DialogBottomSingleChoice {

    public static final class Builder
            extends BaseDialog.Builder<Builder> {

        private final RadioGroup mRgSingleChoice;
        private final List<ChoiceItem> mItems = new ArrayList<>();
        /**
         * Index preselected on rebuild and used on confirm when no button is checked; user taps do
         * not change it.
         */
        private int mSelectedIndex;
        private OnSelectListener mOnSelectListener;

        public Builder(Activity activity) {
            super(activity);
            setContentView(R.layout.view_dialog_bottom_single_choice);
            setGravity(Gravity.BOTTOM);
            setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            setCanceledOnTouchOutside(true);

            mRgSingleChoice = findViewById(R.id.rg_single_choice);

            findViewById(R.id.btn_single_choice_cancel).setOnClickListener(v -> dismiss());
            findViewById(R.id.btn_single_choice_confirm).setOnClickListener(v -> {
                // With no items or no listener, confirm only dismisses.
                if (mOnSelectListener != null && !mItems.isEmpty()) {
                    int checkedId = mRgSingleChoice.getCheckedRadioButtonId();
                    // getCheckedRadioButtonId gives -1 when nothing is checked, so the stored
                    // index is used then; with three items and index 1 stored, an unchecked group
                    // reports item 1.
                    int index = checkedId >= 0 ? checkedId : mSelectedIndex;
                    mOnSelectListener.onSelected(index, mItems.get(index));
                }
                dismiss();
            });
        }

        public Builder setTitle(int titleResId) {
            setText(R.id.tv_single_choice_title, titleResId);
            return this;
        }

        /**
         * Copies the entries into mItems, so later changes to the caller's list are not seen; null
         * clears all items.
         */
        public Builder setItems(List<ChoiceItem> items) {
            mItems.clear();
            if (items != null) {
                mItems.addAll(items);
            }
            rebuildRadioButtons();
            return this;
        }

        public Builder setSelectedIndex(int index) {
            if (mItems.isEmpty()) {
                mSelectedIndex = 0;
                return this;
            }
            // Clamps into 0..size-1: with three items, 7 becomes 2 and -4 becomes 0.
            mSelectedIndex = Math.max(0, Math.min(index, mItems.size() - 1));
            // The lookup works because rebuildRadioButtons gave each button its index as id.
            RadioButton button = mRgSingleChoice.findViewById(mSelectedIndex);
            if (button != null) {
                button.setChecked(true);
            }
            return this;
        }

        public Builder setOnSelectListener(OnSelectListener listener) {
            mOnSelectListener = listener;
            return this;
        }

        private void rebuildRadioButtons() {
            mRgSingleChoice.removeAllViews();
            Activity activity = getActivity();
            // Without an activity the group is left empty and the selection is not reapplied.
            if (activity == null) {
                return;
            }

            // Each button's id is its index in mItems
            for (int index = 0; index < mItems.size(); index++) {
                ChoiceItem item = mItems.get(index);
                RadioButton button = new RadioButton(activity);
                button.setId(index);
                button.setText(item.labelRes);
                button.setTextSize(15);
                button.setTextColor(0xFF000000);
                button.setButtonTintList(ContextCompat.getColorStateList(activity, R.color.color_D9261C));
                int vertical = DensyUtil.dp2px(activity, 12);
                button.setPadding(0, vertical, 0, vertical);
                mRgSingleChoice.addView(button, new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.MATCH_PARENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT));
            }
            // Re-checks the stored index, clamped to the new item count.
            setSelectedIndex(mSelectedIndex);
        }
    }

    public interface OnSelectListener {
        void onSelected(int index, ChoiceItem item);
    }

    public static final class ChoiceItem {

        public final int value;
        /**
         * String resource id shown as the button text; value travels to the listener unchanged
         * inside the item.
         */
        public final int labelRes;

        public ChoiceItem(int value, int labelRes) {
            this.value = value;
            this.labelRes = labelRes;
        }
    }
}
