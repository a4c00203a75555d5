/*
 * Shows a month as a seven-column grid of CalendarDay cells, each with hijri day number, gregorian
 * date and an optional festival name. bind treats a hijri day of zero or less as a blank cell.
 * Cells with a positive hijri day get festival, today and out-of-month styling. Cells in the
 * current month open an AlertDialog with date details when tapped. The if/else pairs set
 * visibility, colour and alpha both ways, so a recycled cell does not keep the previous day's
 * look.
 */
package com.pelratec.earphone.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.model.entity.CalendarDay;

public class CalendarAdapter extends AppAdapter<CalendarDay> {

    public CalendarAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH();
    }

    @Override
    protected RecyclerView.LayoutManager generateDefaultLayoutManager(Context context) {
        // Seven columns, so the data list fills the grid left to right, seven cells per row.
        return new GridLayoutManager(context, 7);
    }

    public final class VH extends ViewHolder {
        private TextView hijriDayText;
        private TextView gregorianDayText;
        private TextView specialDayText;
        private View todayIndicator;
        private View specialDayIndicator;

        public VH() {
            super(R.layout.view_item_calendar_day);
            hijriDayText = itemView.findViewById(R.id.hijriDayText);
            gregorianDayText = itemView.findViewById(R.id.gregorianDayText);
            specialDayText = itemView.findViewById(R.id.specialDayText);
            todayIndicator = itemView.findViewById(R.id.todayIndicator);
            specialDayIndicator = itemView.findViewById(R.id.specialDayIndicator);
        }

        @Override
        public void onBindView(int position) {
            bind(getItem(position));
        }

        /**
         * Public, so a CalendarDay can be bound directly as well as through onBindView.
         */
        public void bind(CalendarDay day) {
            if (day.getHijriDay() > 0) {
                hijriDayText.setText(String.valueOf(day.getHijriDay()));

                // 显示公历日期
                gregorianDayText.setText(day.getGregorianDateDisplay());

                // 显示节日名称，名称较长时缩小字号
                if (day.isSpecialDay() && day.getSpecialDayName() != null) {
                    specialDayText.setVisibility(View.VISIBLE);
                    specialDayText.setText(day.getSpecialDayName());

                    // setTextSize(float) is in sp. Names longer than 4 characters use 8 sp:
                    // "伊斯兰新年" has 5 characters and gets 8 sp, while "开斋节" has 3 and gets 10 sp.
                    if (day.getSpecialDayName().length() > 4) {
                        specialDayText.setTextSize(8);
                    } else {
                        specialDayText.setTextSize(10);
                    }
                } else {
                    specialDayText.setVisibility(View.GONE);
                }

                // 高亮显示逻辑
                if (day.isTodayHijri()) {
                    // 伊斯兰历今天的高亮显示
                    todayIndicator.setVisibility(View.VISIBLE);
                    // The hijri check runs first, so a day that is today in both calendars gets
                    // the hijri highlight colour.
                    itemView.setBackgroundColor(itemView.getContext().getColor(R.color.today_hijri_highlight));
                } else if (day.isTodayGregorian()) {
                    // 公历今天的高亮显示
                    todayIndicator.setVisibility(View.VISIBLE);
                    itemView.setBackgroundColor(itemView.getContext().getColor(R.color.today_gregorian_highlight));
                } else {
                    // 普通日期
                    todayIndicator.setVisibility(View.GONE);
                    itemView.setBackgroundColor(itemView.getContext().getColor(android.R.color.transparent));
                }

                // 节日标记
                if (day.isSpecialDay()) {
                    specialDayIndicator.setVisibility(View.VISIBLE);
                    // Festival days colour the hijri number; other days set it back to black so a
                    // recycled cell loses an earlier festival colour.
                    hijriDayText.setTextColor(itemView.getContext().getColor(R.color.special_day_color));
                } else {
                    specialDayIndicator.setVisibility(View.GONE);
                    hijriDayText.setTextColor(itemView.getContext().getColor(android.R.color.black));
                }

                // 当前月份外的日期显示为半透明
                if (!day.isCurrentMonth()) {
                    // Days outside the shown month are drawn at 30% opacity; current-month days
                    // restore full opacity.
                    hijriDayText.setAlpha(0.3f);
                    gregorianDayText.setAlpha(0.3f);
                    specialDayText.setAlpha(0.3f);
                } else {
                    hijriDayText.setAlpha(1.0f);
                    gregorianDayText.setAlpha(1.0f);
                    specialDayText.setAlpha(1.0f);
                }

            } else {
                // A blank cell empties both texts and hides every marker, so any colour or alpha
                // left from recycling has nothing to show.
                hijriDayText.setText("");
                gregorianDayText.setText("");
                specialDayText.setVisibility(View.GONE);
                todayIndicator.setVisibility(View.GONE);
                specialDayIndicator.setVisibility(View.GONE);
                itemView.setBackgroundColor(itemView.getContext().getColor(android.R.color.transparent));
            }

            // 设置点击事件
            if (day.getHijriDay() > 0 && day.isCurrentMonth()) {
                itemView.setOnClickListener(v -> {
                    // Uses the same test as the label above, so the festival dialog appears only
                    // for cells that show a festival name.
                    if (day.isSpecialDay() && day.getSpecialDayName() != null) {
                        showFestivalDetail(day);
                    } else {
                        showDateDetail(day);
                    }
                });
            } else {
                itemView.setOnClickListener(null);
                itemView.setClickable(false);
            }
        }

        /**
         * The message joins the hijri day, the full gregorian date and the text from
         * getFestivalDescription.
         */
        private void showFestivalDetail(CalendarDay day) {
            new android.app.AlertDialog.Builder(itemView.getContext())
                    .setTitle(day.getSpecialDayName())
                    .setMessage(
                            "伊斯兰历: " + day.getHijriDay() + "日\n" +
                                    "公历: " + day.getFullGregorianDate() + "\n\n" +
                                    getFestivalDescription(day.getSpecialDayName())
                    )
                    .setPositiveButton("确定", null)
                    .show();
        }

        private void showDateDetail(CalendarDay day) {
            new android.app.AlertDialog.Builder(itemView.getContext())
                    .setTitle("日期详情")
                    .setMessage(
                            "伊斯兰历: " + day.getHijriDay() + "日\n" +
                                    "公历: " + day.getFullGregorianDate()
                    )
                    .setPositiveButton("确定", null)
                    .show();
        }

        private String getFestivalDescription(String festivalName) {
            // A switch on a null String throws NullPointerException; the only caller passes a name
            // already checked for null. Names without a case get the general text in default.
            switch (festivalName) {
                case "开斋节":
                    return "斋月结束后的盛大节日，标志着斋月的结束。";
                case "古尔邦节":
                    return "又称宰牲节，是伊斯兰教最重要的节日之一。";
                case "白拉特夜":
                    return "舍尔邦月第十五夜，是忏悔和祈祷之夜。";
                case "盖德尔夜":
                    return "斋月中最高贵的一夜，胜过一千个月。";
                case "阿舒拉日":
                    return "伊斯兰教的重要纪念日，什叶派穆斯林尤其重视这一天。";
                case "登霄节":
                    return "纪念先知穆罕默德夜行登霄的节日。";
                case "斋月开始":
                    return "莱麦丹月（斋月）开始，穆斯林开始封斋。";
                case "伊斯兰新年":
                    return "伊斯兰教历的第一天，标志着新的伊斯兰年度的开始。";
                case "圣纪节":
                    return "纪念先知穆罕默德诞辰的节日。";
                default:
                    return "重要的伊斯兰节日。";
            }
        }
    }
}
