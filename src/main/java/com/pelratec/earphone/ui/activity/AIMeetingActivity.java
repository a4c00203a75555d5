/*
 * Lists saved meeting recordings from the local database and lets the user record, name, select
 * and delete them. initData loads every entity through meetingDao, switches between the
 * empty-state image and the list, and fills the adapter. The record button opens a bottom record
 * dialog. Its onRecord callback builds an entity and asks for a name, and only a non-empty name
 * adds the entity to the adapter and inserts it. A long press asks for confirmation, then deletes
 * the row by voice path from both the database and the adapter.
 */
package com.pelratec.earphone.ui.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.hjq.shape.view.ShapeButton;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.base.BaseDialog;
import com.pelratec.earphone.model.db.BaseDatabase;
import com.pelratec.earphone.model.entity.AiMeetingEntity;
import com.pelratec.earphone.ui.adapter.AiMeetingAdapter;
import com.pelratec.earphone.ui.dialog.DialogBottomRecord;
import com.pelratec.earphone.ui.dialog.DialogMiddleInput;
import com.pelratec.earphone.ui.dialog.DialogMiddleTips;

import java.util.List;

/**
 * AI会议列表页。
 *
 * 本页列出已有会议记录，并通过录音弹窗创建新的会议录音。
 */
public class AIMeetingActivity extends AppActivity implements BaseAdapter.OnItemClickListener, BaseAdapter.OnItemLongClickListener, DialogBottomRecord.OnRecordListener {

    private LinearLayout mLlContent;
    private ImageView mIvEmptyData;
    private RecyclerView mRvVoiceList;
    private ShapeButton mBtnRecordStart;

    private AiMeetingAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ai_meeting;
    }

    @Override
    protected void initView() {
        mLlContent = findViewById(R.id.ll_content);
        mRvVoiceList = findViewById(R.id.rv_voice_list);
        mIvEmptyData = findViewById(R.id.iv_empty_data);
        mBtnRecordStart = findViewById(R.id.btn_record_start);
        setOnClickListener(mBtnRecordStart);
        // The activity itself is the click and long-click listener, so the handlers below receive
        // adapter positions.
        adapter = new AiMeetingAdapter(this);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        mRvVoiceList.setAdapter(adapter);
        // Change animations are turned off so that per-item refreshes, such as the selection set
        // in onItemClick, redraw in place without a cross-fade.
        SimpleItemAnimator animator = (SimpleItemAnimator) mRvVoiceList.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(false);
        }
        mRvVoiceList.setItemAnimator(animator);
    }

    /**
     * Holds the open record dialog, so a repeated tap reuses it while it is showing. The dismiss
     * listener clears it, so the next tap builds a new one.
     */
    DialogBottomRecord.Builder builder;

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Nothing happens unless hasRecordAudioPermission reports true.
        if (view == mBtnRecordStart && hasRecordAudioPermission()) {
            if (builder == null) {
                builder = new DialogBottomRecord.Builder(this);
            }
            if (!builder.isShowing()) {
                builder.setOnRecordListener(this).show();
            }
            builder.addOnDismissListener(new BaseDialog.OnDismissListener() {
                @Override
                public void onDismiss(BaseDialog dialog) {
                    builder = null;
                }
            });
        }
    }

    @Override
    protected void initData() {
        List<AiMeetingEntity> list = BaseDatabase.getInstance(getContext()).meetingDao().queryAllAiMeetingEntity();
        // A null list and an empty list both show the empty-state image.
        if (list != null && !list.isEmpty()) {
            mIvEmptyData.setVisibility(View.GONE);
            mLlContent.setVisibility(View.VISIBLE);
        } else {
            mIvEmptyData.setVisibility(View.VISIBLE);
            mLlContent.setVisibility(View.GONE);
        }
        adapter.setData(list);
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        adapter.setSelectItem(position);
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView, View itemView, int position) {
        new DialogMiddleTips.Builder(this).setTitle(getString(R.string.app_tip)).setMessage(getString(R.string.app_delete_message)).setOnSureListener(new DialogMiddleTips.OnSureListener() {
            @Override
            public void onSure() {
                // Uses the position captured at long press. The row is deleted from the database
                // by its voice path, then removed from the adapter, and the empty state returns
                // once the last item is gone.
                String path = adapter.getItem(position).getVoicePath();
                BaseDatabase.getInstance(AIMeetingActivity.this).meetingDao().deleteAiMeetingEntity(path);
                adapter.removeItem(position);
                if (adapter.getData().isEmpty()) {
                    mIvEmptyData.setVisibility(View.VISIBLE);
                    mLlContent.setVisibility(View.GONE);
                }
            }
        }).show();
        return false;
    }

    @Override
    public void onRecord(String time, String formatTime, int totalSeconds, String filePath) {
        // The list becomes visible as soon as the recording finishes, before any name is entered.
        mIvEmptyData.setVisibility(View.GONE);
        mLlContent.setVisibility(View.VISIBLE);

        AiMeetingEntity meetingEntity = new AiMeetingEntity("recorder", totalSeconds, formatTime, false, filePath, time);

        new DialogMiddleInput.Builder(this).setTitle(getString(R.string.app_tip)).setOnInputResultListener(new DialogMiddleInput.OnInputResultListener() {
            @Override
            public void onInputResult(String result, DialogMiddleInput.Builder builder) {
                // An empty name shows a toast and keeps the input dialog open. The entity is added
                // and stored only once a name is given, and the dialog is dismissed only after
                // that.
                if (TextUtils.isEmpty(result)) {
                    toast(R.string.app_ai_content_not_empty);
                    return;
                }
                meetingEntity.setRecordName(result);
                adapter.addItem(meetingEntity);
                BaseDatabase.getInstance(AIMeetingActivity.this).meetingDao().insertAiMeetingEntity(meetingEntity);
                builder.dismiss();
            }
        }).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.release();
        }
    }
}
