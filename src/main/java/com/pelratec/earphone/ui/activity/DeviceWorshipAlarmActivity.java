/*
 * Edits and saves one weekly prayer alarm record made of five fixed time slots, each with its own
 * switch and time, plus the weekdays it repeats on. initData loads the stored AlarmEntity, or
 * builds a new one with every flag off, and spreads its compact fields onto a five-row list shown
 * by AlarmAdapter. The time picker, the row switches and the day dialog change that list and the
 * entity in memory only. The save button runs saveAlarm, which rebuilds the flag string and the
 * time list, writes the entity through Room and reschedules through AlarmScheduler. initData fills
 * the adapter created in initView, so initView has to run first.
 */
package com.pelratec.earphone.ui.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.hjq.shape.layout.ShapeRecyclerView;
import com.hjq.shape.view.ShapeButton;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.base.BaseDialog;
import com.pelratec.earphone.media.alarm.AlarmScheduler;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.AlarmEntity;
import com.pelratec.earphone.model.entity.AlarmTimePoint;
import com.pelratec.earphone.ui.adapter.AlarmAdapter;
import com.pelratec.earphone.ui.dialog.DialogBottomAlarm;
import com.pelratec.earphone.ui.dialog.DialogBottomTimePicker;
import com.pelratec.widget.layout.SettingBar;

import java.util.ArrayList;
import java.util.List;

//礼拜闹钟
public class DeviceWorshipAlarmActivity extends AppActivity
        implements BaseAdapter.OnItemClickListener,
                   BaseAdapter.OnChildClickListener {

    /**
     * Row that opens the weekday dialog and shows the chosen days as its right text.
     */
    private SettingBar mSbAlarm;
    private ShapeRecyclerView mRvAlarmList;
    private ShapeButton mBtnSave;
    private AlarmAdapter mAlarmAdapter;
    private AlarmEntity alarmEntity;
    /**
     * The five slot rows in display order; each row index is also the index of that slot's
     * character in timePointEnable.
     */
    private List<AlarmTimePoint> list;

    /**
     * Index 0 is Sunday through 6 Saturday; textDays indexes this by position in the repeat-days
     * list, so that list must use the same Sunday-first order and hold at most seven entries.
     */
    private Integer [] dayDate = { R.string.alarm_sunday, R.string.alarm_monday, R.string.alarm_tuesday, R.string.alarm_wednesday, R.string.alarm_thursday, R.string.alarm_friday, R.string.alarm_saturday};

    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_worship_alarm;
    }

    @Override
    protected void initView() {
        mSbAlarm = findViewById(R.id.sb_alarm);
        mRvAlarmList = findViewById(R.id.rv_alarm_list);
        mBtnSave = findViewById(R.id.btn_save);
        setOnClickListener(mSbAlarm, mBtnSave);
        mAlarmAdapter = new AlarmAdapter(this);
        mAlarmAdapter.setOnItemClickListener(this);
        // Child clicks are reported only for the iv_alarm view of each row.
        mAlarmAdapter.setOnChildClickListener(R.id.iv_alarm, this);
        mRvAlarmList.setAdapter(mAlarmAdapter);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        //选择一周中的哪些天
        if (view == mSbAlarm){
            List<Boolean> daysArray = alarmEntity.getRepeatDaysArray();
            DialogBottomAlarm.Builder builder = new DialogBottomAlarm.Builder(this, daysArray);
            // The listener runs on every dismiss, so closing the dialog in any way writes the
            // builder's current days back to the entity.
            builder.addOnDismissListener(new BaseDialog.OnDismissListener() {
                @Override
                public void onDismiss(BaseDialog dialog) {
                    List<Boolean> days = builder.getDays();
                    // This changes only the in-memory entity; the database is written only by
                    // saveAlarm.
                    alarmEntity.setRepeatDays(AlarmEntity.daysToString(days));
                    mSbAlarm.setRightText(textDays(days));
                }
            }).show();
        }
        
        if ( view == mBtnSave){
            //保存
            saveAlarm(alarmEntity);
        }
        
    }
    
    /**
     * Boxes each element into a new list of the same length, e.g. {true, false} gives [true,
     * false]; a null array gives an empty list.
     */
    public static List<Boolean> arrayToList(boolean[] array) {
        if (array == null) {
            return new ArrayList<>(); // 返回空列表而不是null
        }

        List<Boolean> list = new ArrayList<>(array.length);
        for (boolean b : array) {
            list.add(b); // 自动装箱
        }
        return list;
    }
    

    @Override
    protected void initData() {
        // A null result is taken to mean no alarm has been saved yet, which selects the branch
        // below.
        alarmEntity = BaseDatabase.getInstance(this).alarmDao().getAlarm();
        // 默认的五个礼拜时间点
        list = new ArrayList<>();
        list.add(new AlarmTimePoint("晨礼", "صلاة الفجر", "", false));
        list.add(new AlarmTimePoint("晌礼", "صلاة الظهر", "", false));
        list.add(new AlarmTimePoint("晡礼", "صلاة العصر", "", false));
        list.add(new AlarmTimePoint("昏礼", "صلاة المغرب", "", false));
        list.add(new AlarmTimePoint("宵礼", "صلاة العشاء", "", false));
        if (alarmEntity == null){
            alarmEntity = new AlarmEntity();
            // The new record gets id 1002; saveAlarm inserts the entity with whatever id it holds.
            alarmEntity.setId(1002);
            mAlarmAdapter.setData(list);
            List<String> timePoints = new ArrayList<>();
            for (int i = 0 ; i < list.size() ; i ++){
                timePoints.add(list.get(i).time);
            }
            alarmEntity.setTimePoints(timePoints);
            
            // One flag per slot and one per weekday, all off, so saveAlarm refuses to save until
            // at least one of each is set.
            alarmEntity.setTimePointEnable("00000");
            alarmEntity.setRepeatDays("0000000");
            
        } else {
            List<String> timePoints = alarmEntity.getTimePoints();
            // Example: flags "10100" with times ["05:00", "15:30"] give slot 0 the time 05:00 and
            // slot 2 the time 15:30; the other slots stay disabled with empty times.
            String timePointEnable = alarmEntity.getTimePointEnable();
            // saveAlarm stores only the enabled times, in order: the k-th '1' of timePointEnable
            // owns timePoints[k].
            for (int i = 0, k = 0 ; i < timePointEnable.length() ; i ++){
                if (timePointEnable.charAt(i) == '1'){
                    list.get(i).time = timePoints.get(k++);
                    list.get(i).isEnable = true;
                } else {
                    list.get(i).isEnable = false;
                }
            }
            mAlarmAdapter.setData(list);

            List<Boolean> days = alarmEntity.getRepeatDaysArray();
            if (allTrue(days)){
                mSbAlarm.setRightText(R.string.alarm_everyday);
            } else {
                mSbAlarm.setRightText(textDays(days));
            }
        }
    }

    @Override
    public void onChildClick(RecyclerView recyclerView, View childView, int position) {
        // The checked listener is attached only after the child view is clicked, so a switch
        // change before that click is not recorded in list.
        // childView is the row's iv_alarm; the switch sits beside it in the row.
        Switch aSwitch = recyclerView.findContainingItemView(childView).findViewById(R.id.switch_alarm);
        //开关点击事件
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AlarmTimePoint alarmTimePoint = list.get(position);
                alarmTimePoint.isEnable = isChecked;
                // setItem hands the changed row back so the adapter redraws it.
                mAlarmAdapter.setItem(position, alarmTimePoint);
            }
        });
       
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        //修改时间点
        DialogBottomTimePicker.Builder builder = new DialogBottomTimePicker.Builder(this)
                .setOnTimeSelectedListener(0, 0, new DialogBottomTimePicker.OnTimeSelectedListener() {
                    @Override
                    public void onTimeSelected(String hour, String minute) {
                        AlarmTimePoint alarmTimePoint = list.get(position);
                        // The picker's strings are joined as they are, with no padding added: hour
                        // "7" and minute "5" would give "7:5", and that text is later saved in
                        // timePoints.
                        alarmTimePoint.time = hour + ":" + minute;
                        mAlarmAdapter.setItem(position, alarmTimePoint);
                    }
                });
        builder.show();
    }

    /**
     * Checks the repeat days first and the enabled slots second; either failure returns before any
     * setter runs, so the entity is left as it was.
     */
    private void saveAlarm(AlarmEntity alarmEntity) {
        List<Boolean> array = alarmEntity.getRepeatDaysArray();
        if (allFalse(array)){
            toast("至少选择一天");
            return;
        }
        List<AlarmTimePoint> data = mAlarmAdapter.getData();
        // The stored flag string is the starting point, and every index is overwritten;
        // replaceCharAt throws if the adapter holds more rows than the string has characters.
        String timePointEnable = alarmEntity.getTimePointEnable();
        // Only enabled times are collected (AlarmScheduler sets one alarm per entry), so timePoints
        // can be shorter than five; initData maps them back through timePointEnable.
        List<String> timePoint = new ArrayList<>();
        // Example: only rows 1 and 4 enabled gives flags "01001" and times [t1, t4].
        for (int i = 0 ; i < data.size() ; i ++){
            AlarmTimePoint alarmTimePoint = data.get(i);
            if (alarmTimePoint.isEnable){
                timePointEnable = replaceCharAt(timePointEnable, i, '1');
                timePoint.add(alarmTimePoint.time);
            } else {
                timePointEnable = replaceCharAt(timePointEnable, i, '0');
            }
        }
        // getRepeatTimeArray turns the flag string into booleans; if none are set, the save is
        // aborted.
        if (allFalse(AlarmEntity.getRepeatTimeArray(timePointEnable))){
            Toast.makeText(this, "请至少设置一个时间点", Toast.LENGTH_SHORT).show();
            return;
        }
        alarmEntity.setRepeatDays(AlarmEntity.daysToString(array));
        alarmEntity.setTimePointEnable(timePointEnable);
        alarmEntity.setTimePoints(timePoint);
        
        // 保存到Room数据库
        BaseDatabase.getInstance(this).alarmDao().insertAlarm(alarmEntity);

        // 重新调度闹钟
        AlarmScheduler.cancelAlarms(this, alarmEntity);
        // Runs after cancelAlarms so that slots turned off or changed do not keep their old
        // alarms.
        AlarmScheduler.setAlarms(this, alarmEntity);
        Toast.makeText(this, "闹钟已保存并生效 (Room)", Toast.LENGTH_SHORT).show();
    }
    
    
    /**
     * Example: [false, true, false, true, false, false, false] joins the Monday and Wednesday
     * names with "、"; all seven true gives the everyday text, and none true gives an empty string.
     */
    private String textDays(List<Boolean> days){
        List<String> list = new ArrayList<>();
        if (allTrue(days)){

            return getString(R.string.alarm_everyday);
        }
        for (int i = 0 ; i < days.size() ; i ++){
            if (days.get(i)){
                list.add(getString(dayDate[i]));
            }
        }
        return TextUtils.join("、", list);
    }
    
    /**
     * Returns false for null or empty input; a null element would throw when unboxed.
     */
    public static boolean allTrue(List<Boolean> array) {
        if (array == null || array.isEmpty()) return false; // 空数组返回false
        for (Boolean value : array) {
            if (!value) {
                return false;
            }
        }
        return true;
    }
    /**
     * Returns true for null or empty input, so saveAlarm treats missing days as no days chosen.
     */
    public static boolean allFalse(List<Boolean> array) {
        if (array == null || array.isEmpty()) return true; // 空数组返回true
        for (Boolean value : array) {
            if (value) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a new string with one character changed, e.g. ("00000", 2, '1') gives "00100"; a
     * null string or an out-of-range index throws.
     */
    public static String replaceCharAt(String str, int index, char newChar) {
        if (str == null) {
            throw new IllegalArgumentException("字符串不能为null");
        }
        if (index < 0 || index >= str.length()) {
            throw new IndexOutOfBoundsException("索引越界: index=" + index + ", 字符串长度=" + str.length());
        }

        StringBuilder sb = new StringBuilder(str);
        sb.setCharAt(index, newChar);
        return sb.toString();
    }
}
