/*
 * Drives a worship home screen that combines a tap counter, a compass turned by the orientation
 * sensor and a small player for favourite audio. Taps on the chanting area and the reset button
 * change an int counter, and a LiveData observer shows it in the text view. Favourites come from
 * the local database in initData. The chosen track is held in mAudioEntity and position, which are
 * set from initData, from the list dialog's dismiss callback and from row clicks. The sensor
 * listener is registered in onResume and unregistered on pause, and the adapter's player is paused
 * in onPause and released in onDestroy.
 */
package com.pelratec.earphone.ui.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.bar.TitleBar;
import com.hjq.shape.layout.ShapeLinearLayout;
import com.hjq.shape.view.ShapeButton;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.base.BaseDialog;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.AudioEntity;
import com.pelratec.earphone.model.entity.EventFavorite;
import com.pelratec.earphone.ui.adapter.MusicAdapter;
import com.pelratec.earphone.ui.dialog.DialogBottomMusicList;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.DateUtil;
import com.pelratec.earphone.utils.VibrateUtil;
import com.pelratec.earphone.views.CompassView;
import com.pelratec.widget.layout.SettingBar;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 设备敬佛主界面
 * */
public class DeviceWorshipHomeActivity extends AppActivity implements SensorEventListener, BaseAdapter.OnChildClickListener {
    private CompassView mCompassView;
    // 解决旋转过度的问题
    private float currentDegree = 0f;
    private TextView mTvCount;
    private ShapeLinearLayout mLlChanting;
    private ShapeButton mSbReset;
    private ShapeLinearLayout mSllPlayer;
    private TextView mTvMusicName;
    // 进度
    private TextView mTvMusicTime;
    private ImageView mIvPlayer;
    private ImageView mIvList;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_worship_home;
    }

    private SettingBar mSbWorshipTime;
    private SensorManager sensorManager;
    private Sensor sensor;
    private MusicAdapter musicAdapter;
    private DialogBottomMusicList.Builder builder;
    // 当前选中的音频
    private AudioEntity mAudioEntity;
    /**
     * Mirrors the last play state the adapter reported through onPlayStatus.
     */
    private boolean isMusicPlaying;

    @Override
    protected void initView() {
        mCompassView = findViewById(R.id.compass_view);
        mTvCount = findViewById(R.id.tv_count);
        mLlChanting = findViewById(R.id.ll_chanting);
        mSbReset = findViewById(R.id.sb_reset);
        mSllPlayer = findViewById(R.id.sll_player);
        mTvMusicName = findViewById(R.id.tv_music_name);
        mTvMusicTime = findViewById(R.id.tv_music_time);
        mIvPlayer = findViewById(R.id.iv_player);
        mIvList = findViewById(R.id.iv_list);
        mSbWorshipTime = findViewById(R.id.sb_worship_time);


        setOnClickListener(mLlChanting, mSbReset, mSllPlayer, mIvPlayer, mIvList, mSbWorshipTime);

        // The orientation sensor is looked up once here; the listener is not registered until
        // onResume.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // TYPE_ORIENTATION delivers the azimuth in degrees in values[0], which onSensorChanged
        // reads.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        // The observer is bound to this activity's lifecycle, so the count text updates only while
        // the screen is started, using the formatted chanting-count string.
        countMutable.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                mTvCount.setText(String.format(getString(R.string.app_worship_home_chanting_sutras_count), integer));
            }
        });

        musicAdapter = new MusicAdapter(this, false);
        // The bottom list dialog is built around the same adapter instance, so picks made in the
        // dialog and play taps on this screen act on one shared list.
        builder = new DialogBottomMusicList.Builder(this, musicAdapter);
        // Only the row play button is routed to onChildClick.
        musicAdapter.setOnChildClickListener(R.id.iv_player, this);
        builder.getRvMusicList().setAdapter(musicAdapter);

        musicAdapter.setOnUpdateTime(new MusicAdapter.OnUpdateTime() {
            @Override
            public void onPlayStatus(boolean isPlaying) {
                isMusicPlaying = isPlaying;
                ALog.d("--播放--" + isPlaying);
                // While playing, the button shows the pause icon; when playback stops, the time
                // text shows the full duration of the selected track instead of the last progress
                // value.
                if (isPlaying) {
                    mIvPlayer.setImageResource(R.mipmap.ic_sound_pause);
                    if (musicAdapter != null) musicAdapter.updatePlayingProgress(null);
                } else {
                    mIvPlayer.setImageResource(R.mipmap.ic_sound_player);
                    // 获取音频时长
                    if (mAudioEntity!=null){
                        mTvMusicTime.setText(DateUtil.convertSecondsToTimeString(mAudioEntity.getDuration()));
                    }
                }
            }

            @Override
            public void onUpdate(String time) {
                ALog.d("--播放时间--" + time);
                mTvMusicTime.setText(time);
            }
        });

        // Posts the starting value 0 so the counter text is filled before the first tap.
        countMutable.postValue(count);
    }

    @Override
    public void onRightClick(TitleBar titleBar) {
        super.onRightClick(titleBar);
        // 跳转到日历
        startActivity(DeviceWorshipCalendarActivity.class);
    }

    /**
     * Number of chanting taps in this screen instance; it is not stored, so a new activity starts
     * again from 0.
     */
    private int count = 0;
    /**
     * postValue delivers on the main thread and may drop intermediate values when several posts
     * arrive before delivery, showing only the latest.
     */
    private MutableLiveData<Integer> countMutable = new MutableLiveData<>();

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == mLlChanting) {
            VibrateUtil.vSimple(this, 50);
            // Pre-increment posts the new total, so the first tap shows 1.
            countMutable.postValue(++count);
        }
        if (view == mSbReset) {
            VibrateUtil.vSimple(this, 50);
            count = 0;
            countMutable.postValue(count);
        }

        if (view == mSllPlayer) {
            // 音像跟读
            toClass(DeviceWorshipKoranActivity.class);
        }

        if (view == mIvPlayer) {
            // Play needs a chosen track; position stays -1 until initData, the dialog or a row
            // click sets one.
            if (position == -1||mAudioEntity==null) {
                return;
            }
            if (musicAdapter!=null){
                musicAdapter.setSelectItem(position);
            }

        }

        if (view == mIvList) {
            // Opens the dialog only when it is not already on screen; after it closes, the
            // listener copies the dialog's chosen track and index into this screen and shows the
            // title.
            if (!builder.isShowing()) {
                builder.addOnDismissListener(new BaseDialog.OnDismissListener() {
                    @Override
                    public void onDismiss(BaseDialog dialog) {
                        mAudioEntity = builder.getAudioEntity();
                        position = builder.getPosition();
                        if (mAudioEntity != null) {
                            mTvMusicName.setText(mAudioEntity.getTitle());
                        }
                    }
                });
                builder.show();
            }
        }

        if (view == mSbWorshipTime) {
            // 敬佛闹钟
            toClass(DeviceWorshipAlarmActivity.class);
        }

    }

    /**
     * Index of the chosen track in the adapter's list, or -1 when none is chosen.
     */
    private int position = -1;

    @Override
    public void onChildClick(RecyclerView recyclerView, View childView, int position) {
        if (childView.getId() == R.id.iv_player) {
            // Marks only the tapped row as selected and writes every row back to the database, so
            // initData can restore this choice the next time it runs.
            List<AudioEntity> data = musicAdapter.getData();
            for (int i = 0; i < data.size(); i++) {
                AudioEntity audioEntity = data.get(i);
                if (position == i) {
                    audioEntity.setSelected(true);
                } else {
                    audioEntity.setSelected(false);
                }
                BaseDatabase.getInstance(getActivity()).audioDao().insertAudio(audioEntity);
            }

            // The parameter shadows this field inside the method, so the field is set through
            // this.
            this.position = position;
            musicAdapter.setSelectItem(position);
            mAudioEntity = musicAdapter.getItem(position);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventFavorite eventFavorite) {
        // Only events with isFavorite true trigger a reload; DeviceWorshipKoranActivity posts such
        // events after favourite changes.
        if (eventFavorite.isFavorite) {
            initData();
        }
    }

    @Override
    protected void initData() {
        // Reads the favourites straight from the DAO on the calling thread.
        List<AudioEntity> allFavoriteAudio = BaseDatabase.getInstance(this).audioDao().getAllFavoriteAudio();
        if (allFavoriteAudio != null && !allFavoriteAudio.isEmpty()) {
            // With no stored selection, the first favourite becomes the default. Otherwise the
            // loop scans the whole list, so if several rows are marked selected the last one wins;
            // for example, rows 1 and 3 selected gives position 3.
            if(isNoneSelected(allFavoriteAudio)){
                mAudioEntity = allFavoriteAudio.get(0);
                position = 0;
                mTvMusicName.setText(mAudioEntity.getTitle());
                mTvMusicTime.setText(DateUtil.convertSecondsToTimeString(mAudioEntity.getDuration()));
            }else {
                for (int i = 0; i < allFavoriteAudio.size(); i++) {
                    AudioEntity audioEntity = allFavoriteAudio.get(i);
                    if (audioEntity.isSelected()) {
                        mAudioEntity = audioEntity;
                        position = i;
                        mTvMusicName.setText(mAudioEntity.getTitle());
                        mTvMusicTime.setText(DateUtil.convertSecondsToTimeString(mAudioEntity.getDuration()));
                    }
                }
            }
        }
        // The adapter is given the list even when no favourites exist; in that case mAudioEntity
        // and position keep their earlier values.
        musicAdapter.setData(allFavoriteAudio);
    }


    /**
     * Returns true only for a non-empty list whose elements are all non-null and unselected; a
     * null or empty list gives false.
     */
    public boolean isNoneSelected(List<AudioEntity> list) {
        // 检查列表是否为空
        if (list == null || list.isEmpty()) {
            return false;
        }

        // 检查是否所有属性都为false（空元素视为不满足）
        for (AudioEntity entity : list) {
            if (entity == null || entity.isSelected()) {
                return false;
            }
        }

        // 如果所有属性都为false，返回true
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SENSOR_DELAY_UI asks for an event rate suited to updating the UI.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        sensorManager.unregisterListener(this);
        super.onPause();
        // Pausing here stops audio when the screen leaves the foreground; the player itself is
        // kept until onDestroy releases it.
        if (musicAdapter != null) musicAdapter.pauseAudio();


    }


    @Override
    protected void onStop() {
        sensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            float degree = sensorEvent.values[0];
            // The 1-degree threshold filters jitter. With currentDegree at 10, a reading of 10.6
            // is ignored, while 11.5 turns the compass and becomes the new reference. Because the
            // reference moves only on rotation, slow drift still turns the needle once it adds up
            // past 1 degree.
            if (Math.abs(currentDegree - degree) > 1.0f) {
                // 旋转指南针
                mCompassView.setRotate(degree);
                currentDegree = degree;
                ALog.d("currentDegree:" + currentDegree);
            }

        }
    }

    /**
     * 当Activity 销毁的时候，释放播放器
     */
    @Override
    protected void onDestroy() {
        // Frees the player held by the adapter before the activity is torn down.
        if (musicAdapter != null) {
            musicAdapter.release();
        }
        super.onDestroy();
    }
}
