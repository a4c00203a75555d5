/*
 * Shows one Hijri month as a grid of cells that also carry the matching Gregorian dates, plus a
 * line giving today's date in both calendars. The shown year and month live in two fields. Each
 * navigation step changes those fields and calls updateCalendar, which sets the title, regenerates
 * the cell list with generateCalendarData, attaches a fresh CalendarAdapter and refreshes today's
 * line. All date arithmetic and special-day lookups come from MuslimCalendarUtils.
 */
package com.pelratec.earphone.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.model.entity.CalendarDay;
import com.pelratec.earphone.model.entity.GregorianDate;
import com.pelratec.earphone.model.entity.HijriDate;
import com.pelratec.earphone.ui.adapter.CalendarAdapter;
import com.pelratec.earphone.utils.MuslimCalendarUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceWorshipCalendarActivity extends AppActivity {
    private RecyclerView calendarRecyclerView;
    private TextView todayInfoTextView;
    private CalendarAdapter calendarAdapter;
    private Button prevYearBtn, nextYearBtn, prevMonthBtn, nextMonthBtn;
    
    /**
     * The Hijri month shown; navigateMonth keeps the month in 1..12, while the year has no bounds.
     */
    private int currentHijriYear, currentHijriMonth;
    
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_worship_calendar;
    }

    @Override
    protected void initView() {
        calendarRecyclerView = findViewById(R.id.calendarRecyclerView);
        todayInfoTextView = findViewById(R.id.todayInfoTextView);
        prevYearBtn = findViewById(R.id.prevYearBtn);
        nextYearBtn = findViewById(R.id.nextYearBtn);
        prevMonthBtn = findViewById(R.id.prevMonthBtn);
        nextMonthBtn = findViewById(R.id.nextMonthBtn);
        
        // 设置按钮点击事件
        prevYearBtn.setOnClickListener(v -> navigateYear(-1));
        nextYearBtn.setOnClickListener(v -> navigateYear(1));
        prevMonthBtn.setOnClickListener(v -> navigateMonth(-1));
        nextMonthBtn.setOnClickListener(v -> navigateMonth(1));

    }

    @Override
    protected void initData() {

        // 设置日历
        setupCalendar();
        
    }
    

    /**
     * Starts on the current Hijri month.
     */
    private void setupCalendar() {
        HijriDate today = MuslimCalendarUtils.getCurrentHijriDate();
        currentHijriYear = today.getYear();
        currentHijriMonth = today.getMonth();
        
        updateCalendar();
    }

    private void updateCalendar() {
        // 更新标题
        setTitle(MuslimCalendarUtils.getMonthName(currentHijriMonth) + " " + 
                         currentHijriYear + "年");
        
        // 生成日历数据
        List<CalendarDay> calendarDays = generateCalendarData(currentHijriYear, currentHijriMonth);
        
        // Each update builds and attaches a new adapter, so the grid is rebuilt from scratch
        // rather than updated.
        calendarAdapter = new CalendarAdapter(this);
        calendarRecyclerView.setAdapter(calendarAdapter);
        calendarAdapter.setData(calendarDays);
        
        // 更新今日信息
        updateTodayInfo();
    }

    private void updateTodayInfo() {
        // Today's line depends only on the current date, not on the month shown.
        HijriDate todayHijri = MuslimCalendarUtils.getCurrentHijriDate();
        GregorianDate todayGregorian = MuslimCalendarUtils.getCurrentGregorianDate();
        
        String todayInfo = String.format("今天: 伊斯兰历 %d年%d月%d日 | 公历 %d年%d月%d日",
                                         todayHijri.getYear(), todayHijri.getMonth(), todayHijri.getDay(),
                                         todayGregorian.getYear(), todayGregorian.getMonth(), todayGregorian.getDay());
        
        todayInfoTextView.setText(todayInfo);
    }

    private List<CalendarDay> generateCalendarData(int year, int month) {
        List<CalendarDay> days = new ArrayList<>();
        HijriDate todayHijri = MuslimCalendarUtils.getCurrentHijriDate();
        MuslimCalendarUtils.getCurrentGregorianDate();
        
        // 获取月份第一天是星期几
        int firstDayOfWeek = MuslimCalendarUtils.getFirstDayOfWeek(year, month);
        
        // 添加空白天（月份开始前的空白）
        for (int i = 1; i < firstDayOfWeek; i++) {
            // Blank cells carry zero dates, all flags false and no special-day name.
            days.add(new CalendarDay(0, 0, 0, 0, false, false, false, false, null));
        }
        
        // 获取月份天数
        int daysInMonth = MuslimCalendarUtils.getDaysInHijriMonth(year, month);
        
        // 添加实际日期
        for (int hijriDay = 1; hijriDay <= daysInMonth; hijriDay++) {
            // 判断是否是今天
            boolean isToday = (year == todayHijri.getYear() && 
                                       month == todayHijri.getMonth() && 
                                       hijriDay == todayHijri.getDay());
            
            // 判断是否是特殊日期
            boolean isSpecialDay = MuslimCalendarUtils.isSpecialDay(month, hijriDay);
            // The name is looked up only for special days; other days carry null.
            String specialDayName = isSpecialDay ? MuslimCalendarUtils.getSpecialDayName(month, hijriDay) : null;
            
            // 获取对应的公历日期和判断是否是公历今天
            GregorianDate gregorianDate = MuslimCalendarUtils.getGregorianDateFromHijri(year, month, hijriDay);
            // The Gregorian "today" flag is computed separately, from the converted date of this
            // cell.
            boolean isTodayGregorian = MuslimCalendarUtils.isTodayGregorian(
                    gregorianDate.getYear(), gregorianDate.getMonth(), gregorianDate.getDay());
            
            // The Hijri day comes first, then the Gregorian day, month and year; the first flag is
            // true for real dates and false for blank cells.
            days.add(new CalendarDay(hijriDay, gregorianDate.getDay(), gregorianDate.getMonth(),  gregorianDate.getYear(),
                    true, isToday, isTodayGregorian,
                    isSpecialDay, specialDayName));
        }
        
        // 填充剩余的空白（确保总是6行）
        int remaining = 42 - days.size(); // 6行 × 7列 = 42格
        for (int i = 0; i < remaining; i++) {
            days.add(new CalendarDay(0, 0, 0, 0,false, false, false, false, null));
        }
        
        return days;
    }
    
    private void navigateYear(int delta) {
        // Only the year changes; the shown month stays the same.
        currentHijriYear += delta;
        updateCalendar();
    }
    
    private void navigateMonth(int delta) {
        currentHijriMonth += delta;
        
        // Wraps the month across year boundaries: month 12 plus one becomes month 1 of the next
        // year, and month 1 minus one becomes month 12 of the previous year.
        if (currentHijriMonth > 12) {
            currentHijriMonth = 1;
            currentHijriYear++;
        } else if (currentHijriMonth < 1) {
            currentHijriMonth = 12;
            currentHijriYear--;
        }
        
        updateCalendar();
    }
    
    /**
     * Resets both the year and the month to today's Hijri month.
     */
    public void onTodayClick(View view) {
        HijriDate today = MuslimCalendarUtils.getCurrentHijriDate();
        currentHijriYear = today.getYear();
        currentHijriMonth = today.getMonth();
        updateCalendar();
    }
    
    public void onRamadanClick(View view) {
        // 跳转到斋月（伊斯兰历9月）
        currentHijriMonth = 9;
        updateCalendar();
    }
    
    public void onHajjClick(View view) {
        // 跳转到朝觐月（伊斯兰历12月）
        currentHijriMonth = 12;
        updateCalendar();
    }
}
