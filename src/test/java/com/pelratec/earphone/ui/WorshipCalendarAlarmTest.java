/*
 * Robolectric tests for the worship tools on a 400×900 dp screen: a Hijri month grid with
 * navigation and shortcuts, prayer alarms saved to Room and scheduled daily with AlarmManager,
 * per-weekday notifications, a compass driven by an orientation sensor, and a tap counter. Each
 * test builds the worship home with home(), which adds the sensor before the activity starts, and
 * follows each started intent with next(). Views are read through texts() and withText(), which
 * walk the view tree depth first. settle() runs a second of main-looper time so that posted work
 * and RecyclerView layout finish before checks. Resetting the BaseDatabase singleton first keeps
 * alarms saved by one test from showing up in the next.
 */
package com.pelratec.earphone.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hjq.bar.TitleBar;
import com.pelratec.earphone.R;
import com.pelratec.earphone.Singletons;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.ui.activity.DeviceWorshipAlarmActivity;
import com.pelratec.earphone.ui.activity.DeviceWorshipCalendarActivity;
import com.pelratec.earphone.ui.activity.DeviceWorshipHomeActivity;
import com.pelratec.earphone.utils.AccurateIslamicDateNavigator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Worship tools: Hijri calendar, prayer alarms, compass and tasbih counter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class WorshipCalendarAlarmTest {

    @Before
    public void forget() {
        // Clears the cached database instance so that each test opens its own, and rows saved
        // earlier are not read back.
        Singletons.reset(BaseDatabase.class);
    }

    /** The worship home as Home opens it (a plain intent), on a phone with an orientation sensor. */
    private static ActivityController<DeviceWorshipHomeActivity> home() {
        // The orientation sensor is added to the SensorManager shadow before setup(), so it
        // already exists when the activity starts and looks for it.
        ActivityController<DeviceWorshipHomeActivity> controller = Robolectric.buildActivity(DeviceWorshipHomeActivity.class);
        shadowOf(controller.get().getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        return controller.setup();
    }

    /**
     * Takes the next intent started from from, checks that it targets type, and builds that screen
     * through a full setup.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Advances the main looper by one second of simulated time, running any posted or delayed work
     * that falls due.
     */
    private static void settle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Collects TextView texts depth first in child order, skipping any view that is not VISIBLE
     * together with its whole subtree. Callers rely on that order, for example taking the first
     * two texts of a cell with subList(0, 2).
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /**
     * Returns the first view, depth first, whose text equals text exactly, or null if there is
     * none. Unlike texts(), it does not skip hidden views.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Settles first so that adapter changes are laid out. The result is null when position is not
     * currently laid out.
     */
    private static View row(RecyclerView list, int position) {
        settle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    // ---- calendar ----

    private static void assertMonth(DeviceWorshipCalendarActivity calendar, int year, int month) {
        // The title must contain the month name, the year and 年. The grid always has 42 cells, six
        // weeks of seven days. blanks is day 1's weekday with Sunday as 0: DayOfWeek runs Monday =
        // 1 to Sunday = 7, so % 7 turns Sunday into 0. A month that starts on a Wednesday
        // therefore has 3 blanks, and its day 1 is at position 3.
        List<String> title = texts(calendar.findViewById(R.id.title_bar));
        assertTrue(title.toString(), title.contains(AccurateIslamicDateNavigator.getIslamicMonthName(month) + " " + year + "年"));
        RecyclerView grid = calendar.findViewById(R.id.calendarRecyclerView);
        LocalDate first = LocalDate.from(HijrahDate.of(year, month, 1));
        int blanks = first.getDayOfWeek().getValue() % 7;
        assertEquals(42, grid.getAdapter().getItemCount());
        // Checks every ninth day (1, 10, 19, 28): each cell must show the Hijri day first and the
        // matching Gregorian day with 日 second.
        for (int day = 1; day <= HijrahDate.of(year, month, 1).lengthOfMonth(); day += 9) {
            View cell = row(grid, blanks + day - 1);
            assertEquals(List.of(String.valueOf(day), first.plusDays(day - 1).getDayOfMonth() + "日"), texts(cell).subList(0, 2));
        }
        // When the month does not start on Sunday, the cell just before day 1 must have an empty
        // Hijri day.
        if (blanks > 0) assertEquals("", ((TextView) row(grid, blanks - 1).findViewById(R.id.hijriDayText)).getText().toString());
    }

    @Test
    public void calendarShowsTodayAndMovesByMonthYearAndShortcut() {
        DeviceWorshipHomeActivity home = home().get();
        // the title bar's right text, "Hijri calendar"
        ((ViewGroup) home.findViewById(R.id.title_bar)).getChildAt(2).performClick();
        DeviceWorshipCalendarActivity calendar = next(home, DeviceWorshipCalendarActivity.class);

        HijrahDate today = HijrahDate.now();
        // Reads today's Hijri year, month and day; the calendar must open on this month, with
        // today's cell marked and described.
        int y = today.get(ChronoField.YEAR), m = today.get(ChronoField.MONTH_OF_YEAR), d = today.get(ChronoField.DAY_OF_MONTH);
        LocalDate greg = LocalDate.now();
        assertMonth(calendar, y, m);
        RecyclerView grid = calendar.findViewById(R.id.calendarRecyclerView);
        // Uses the same position formula as assertMonth, blanks + d − 1, to find today's cell.
        View todayCell = row(grid, LocalDate.from(HijrahDate.of(y, m, 1)).getDayOfWeek().getValue() % 7 + d - 1);
        assertEquals(List.of(String.valueOf(d), greg.getDayOfMonth() + "日"), texts(todayCell).subList(0, 2));
        assertEquals(View.VISIBLE, todayCell.findViewById(R.id.todayIndicator).getVisibility());
        assertEquals(String.format("今天: 伊斯兰历 %d年%d月%d日 | 公历 %d年%d月%d日", y, m, d,
                greg.getYear(), greg.getMonthValue(), greg.getDayOfMonth()),
                ((TextView) calendar.findViewById(R.id.todayInfoTextView)).getText().toString());

        // Next month wraps from December to January: for m = 12 the month becomes 12 % 12 + 1 = 1
        // and the year becomes y + 1.
        calendar.findViewById(R.id.nextMonthBtn).performClick();
        assertMonth(calendar, m == 12 ? y + 1 : y, m % 12 + 1);
        // Two steps back land one month before today's month; for m = 1 that is month 12 of y − 1.
        calendar.findViewById(R.id.prevMonthBtn).performClick();
        calendar.findViewById(R.id.prevMonthBtn).performClick();
        assertMonth(calendar, m == 1 ? y - 1 : y, m == 1 ? 12 : m - 1);
        // Next year keeps the month. When m = 1 the shown year was y − 1, so it goes back to y;
        // otherwise it goes from y to y + 1.
        calendar.findViewById(R.id.nextYearBtn).performClick();
        assertMonth(calendar, m == 1 ? y : y + 1, m == 1 ? 12 : m - 1);
        calendar.findViewById(R.id.prevYearBtn).performClick();
        calendar.findViewById(R.id.prevYearBtn).performClick();
        // Two steps back by year leave y − 1 for most months, and y − 2 when m = 1.
        int shownYear = m == 1 ? y - 2 : y - 1;
        assertMonth(calendar, shownYear, m == 1 ? 12 : m - 1);

        View content = calendar.findViewById(android.R.id.content);
        // The shortcuts stay in the shown year: Ramadan jumps to month 9, whose grid is labelled
        // 斋月开始, and Hajj to month 12, labelled 古尔邦节. Today returns to today's year and month.
        withText(content, "Ramadan").performClick();
        assertMonth(calendar, shownYear, 9);
        assertTrue(texts(grid).contains("斋月开始"));
        withText(content, "Hajj").performClick();
        assertMonth(calendar, shownYear, 12);
        assertTrue(texts(grid).contains("古尔邦节"));
        withText(content, "Today").performClick();
        assertMonth(calendar, y, m);
    }

    // ---- alarm ----

    private static void pickTime(DeviceWorshipAlarmActivity alarm, int position, int hour, int minute) {
        // Opens the time dialog for the row. NumberPicker.setValue does not notify its listener,
        // so the test calls the recorded listener by hand with the old and new values, as a scroll
        // would. Confirming must close the dialog.
        row(alarm.findViewById(R.id.rv_alarm_list), position).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int[] pick : new int[][]{{R.id.hourPicker, hour}, {R.id.minutePicker, minute}}) {
            NumberPicker picker = dialog.findViewById(pick[0]);
            int old = picker.getValue();
            picker.setValue(pick[1]);
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, pick[1]);
        }
        dialog.findViewById(R.id.btn_sure).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * The row is looked up again after the first click, because row() settles and the list may
     * rebind its views in between.
     */
    private static void switchOn(DeviceWorshipAlarmActivity alarm, int position) {
        RecyclerView list = alarm.findViewById(R.id.rv_alarm_list);
        row(list, position).findViewById(R.id.iv_alarm).performClick();
        row(list, position).findViewById(R.id.switch_alarm).performClick();
    }

    private static DeviceWorshipAlarmActivity openAlarm(DeviceWorshipHomeActivity home) {
        home.findViewById(R.id.sb_worship_time).performClick();
        return next(home, DeviceWorshipAlarmActivity.class);
    }

    /**
     * Returns the next time hour:minute occurs: today if it is still ahead, otherwise tomorrow. If
     * it is now 13:00, 12:30 gives tomorrow at 12:30, while 20:05 stays today.
     */
    private static long nextAt(int hour, int minute) {
        LocalDateTime at = LocalDateTime.of(LocalDate.now(), LocalTime.of(hour, minute));
        if (!at.isAfter(LocalDateTime.now())) at = at.plusDays(1);
        return at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void alarmSavesSchedulesAndReadsBack() {
        DeviceWorshipHomeActivity home = home().get();
        DeviceWorshipAlarmActivity alarm = openAlarm(home);
        RecyclerView list = alarm.findViewById(R.id.rv_alarm_list);
        // The list has five prayer rows. Rows 1 and 4 get 12:30 and 20:05 and are switched on.
        assertEquals(5, list.getAdapter().getItemCount());

        pickTime(alarm, 1, 12, 30);
        switchOn(alarm, 1);
        pickTime(alarm, 4, 20, 5);
        switchOn(alarm, 4);
        // Row 1 shows the prayer's name, its Arabic name and the chosen time, in that order.
        assertEquals(List.of("晌礼", "صلاة الظهر", "12:30"), texts(row(list, 1)).subList(0, 3));

        // The day dialog lists days Sunday first, so rows 1 and 5 are Monday and Friday, and the
        // bar joins them as "Mon、Fri".
        alarm.findViewById(R.id.sb_alarm).performClick();
        Dialog days = ShadowDialog.getLatestDialog();
        RecyclerView dayList = days.findViewById(R.id.rv_alarm_list);
        row(dayList, 1).performClick();
        row(dayList, 5).performClick();
        assertTrue(row(dayList, 5).findViewById(R.id.iv_select).isSelected());
        days.dismiss();
        settle();
        List<String> bar = texts(alarm.findViewById(R.id.sb_alarm));
        assertTrue(bar.toString(), bar.contains("Mon、Fri"));

        alarm.findViewById(R.id.btn_save).performClick();
        assertEquals("闹钟已保存并生效 (Room)", ShadowToast.getTextOfLatestToast());

        ShadowAlarmManager alarms = shadowOf(alarm.getSystemService(AlarmManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Only the two switched-on rows are scheduled, both as RTC_WAKEUP alarms that repeat
        // daily. Times are compared in whole seconds, because nextAt reads the clock at a slightly
        // different moment than the save did.
        assertEquals(2, scheduled.size());
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : scheduled) {
            assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
            assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
            times.add(a.getTriggerAtMs() / 1000);
        }
        assertTrue(times.contains(nextAt(12, 30) / 1000));
        assertTrue(times.contains(nextAt(20, 5) / 1000));

        // Finishing and reopening makes the new screen read back from Room: only rows 1 and 4 are
        // on, row 4 keeps 20:05, and the days still read "Mon、Fri".
        alarm.finish();
        DeviceWorshipAlarmActivity again = openAlarm(home);
        RecyclerView rows = again.findViewById(R.id.rv_alarm_list);
        boolean[] on = {false, true, false, false, true};
        for (int i = 0; i < 5; i++) {
            assertEquals("row " + i, on[i], ((Switch) row(rows, i).findViewById(R.id.switch_alarm)).isChecked());
        }
        assertEquals("20:05", ((TextView) row(rows, 4).findViewById(R.id.tv_time)).getText().toString());
        assertTrue(texts(again.findViewById(R.id.sb_alarm)).contains("Mon、Fri"));
    }

    /** Toggles the day dialog's rows (Sunday first), saves the alarm and fires its one time point. */
    private static void saveAndFire(DeviceWorshipAlarmActivity alarm, int... days) {
        alarm.findViewById(R.id.sb_alarm).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicks the given rows in order. The second call in alarmNotifiesOnlyOnItsWeekdays clicks
        // today's row again and turns it off.
        for (int day : days) row(dialog.findViewById(R.id.rv_alarm_list), day).performClick();
        dialog.dismiss();
        settle();
        alarm.findViewById(R.id.btn_save).performClick();
        ShadowAlarmManager alarms = shadowOf(alarm.getSystemService(AlarmManager.class));
        // Fires the first scheduled alarm at once, then settles so that whatever it posts has run
        // before the checks.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        settle();
    }

    @Test
    public void alarmNotifiesOnlyOnItsWeekdays() {
        // Converts today into the dialog's Sunday-first index, 0 to 6.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        DeviceWorshipAlarmActivity alarm = openAlarm(home().get());
        pickTime(alarm, 1, 12, 30);
        switchOn(alarm, 1);
        NotificationManager notifications = alarm.getSystemService(NotificationManager.class);
        // With only today selected, the bar shows today's short English weekday name (%ta), and
        // firing posts a notification under id 10020 titled "Prayer alarms" with the alarm time as
        // its text.
        saveAndFire(alarm, today);
        assertTrue(texts(alarm.findViewById(R.id.sb_alarm)).contains(String.format(Locale.ENGLISH, "%ta", Calendar.getInstance())));
        Notification shown = shadowOf(notifications).getNotification(10020);
        assertEquals("Prayer alarms", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("12:30", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Clears earlier notifications so only new ones count. The second call turns today off and
        // tomorrow on: when today is Saturday, index 6, tomorrow is (6 + 1) % 7 = 0, which is
        // Sunday. Firing now must therefore post nothing.
        notifications.cancelAll();
        saveAndFire(alarm, today, (today + 1) % 7); // today off, tomorrow on
        assertEquals(0, shadowOf(notifications).size());
    }

    // ---- worship home: compass and counter ----

    @Test
    public void compassFollowsSensorAndCounterCountsAndResets() {
        ActivityController<DeviceWorshipHomeActivity> controller = home();
        DeviceWorshipHomeActivity home = controller.get();
        SensorManager sensors = home.getSystemService(SensorManager.class);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // The activity has registered itself as a sensor listener by the time setup finishes. The
        // event then reports an azimuth of 90 degrees.
        assertTrue(shadowSensors.hasListener(home));
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[]{90f, 0f, 0f}).build());
        View compass = home.findViewById(R.id.compass_view);
        List<String> drawn = new ArrayList<>();
        // An anonymous Canvas subclass records each string passed to drawText. The first string
        // the compass draws must be its heading, 90°.
        compass.draw(new Canvas(Bitmap.createBitmap(compass.getWidth(), compass.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        assertEquals("90°", drawn.get(0));

        // Each click on ll_chanting adds one to the count, and sb_reset sets it back to 0. The
        // looper is settled before each read, so any posted update shows first.
        TextView count = home.findViewById(R.id.tv_count);
        settle();
        assertEquals("Count: 0", count.getText().toString());
        for (int i = 0; i < 3; i++) home.findViewById(R.id.ll_chanting).performClick();
        settle();
        assertEquals("Count: 3", count.getText().toString());
        home.findViewById(R.id.sb_reset).performClick();
        settle();
        assertEquals("Count: 0", count.getText().toString());

        // Pausing must unregister the listener, so that sensor events stop reaching a screen in
        // the background.
        controller.pause();
        assertFalse(shadowSensors.hasListener(home));
    }
}
