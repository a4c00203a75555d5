/*
 * Chat page that sends text or voice input through AiChatView and shows the conversation as
 * Message items in a RecyclerView. initData picks the title and the model name string passed to
 * initWebSocketAndAudio from the aiType in the intent bundle. User input appends a user message
 * and a thinking placeholder. Streamed transcription and AI results then overwrite items near the
 * end of the list through updateMessageOrAppend. The connection delegate and the status bar helper
 * reach the base activity through the two getPage overrides, and window insets lift the input view
 * above the keyboard.
 */
package com.pelratec.earphone.ui.activity;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.model.entity.Message;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.ui.adapter.MessageAdapter;
import com.pelratec.earphone.ui.helper.WebSocketStatusBarHelper;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.views.AiChatView;

import java.util.Objects;

@Deprecated
public class AiNewActivity extends AppActivity implements AiChatView.UnifiedInputListener, BaseAdapter.OnChildClickListener {

    private static final String TAG = "AiNewActivity";

    private int aiType;

    private MessageAdapter messageAdapter;

    private RecyclerView mRecyclerView;
    private AiChatView mAiChatView;
    private TextView mTvConnectionStatus;
    private WebSocketStatusBarHelper webSocketStatusBarHelper;
    /**
     * Starts as text and changes only in onModeChanged. onTranscriptionUpdate uses it to choose
     * which item to overwrite.
     */
    private AiChatView.InputMode mode = AiChatView.InputMode.TEXT;
    /**
     * Adapts AiChatView to the lifecycle helper. The anonymous class reads mAiChatView when each
     * method is called, so every method guards against it being null before initView. When the
     * view exists, connectIfNeeded always asks it to reconnect and reports true.
     */
    private final WebSocketLifecycleHelper webSocketLifecycleHelper =
            new WebSocketLifecycleHelper(new WebSocketLifecycleHelper.Delegate() {

                @Override
                public boolean hasActiveConnection() {
                    return mAiChatView != null && mAiChatView.isWebSocketConnected();
                }

                @Override
                public boolean connectIfNeeded() {
                    if (mAiChatView != null) {
                        mAiChatView.reconnectWebSocket();
                        return true;
                    }
                    return false;
                }

                @Override
                public void disconnect() {
                    if (mAiChatView != null) {
                        mAiChatView.disconnectWebSocket();
                    }
                }
            });

    private FrameLayout mRootView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_new_ai;
    }

    @Override
    protected void initView() {
        mTvConnectionStatus = findViewById(R.id.tv_connection_status);
        mRootView = findViewById(R.id.rootView);
        mRecyclerView = findViewById(R.id.recyclerView);
        mAiChatView = findViewById(R.id.unified_input_view);

        mAiChatView.setUnifiedInputListener(this);
        messageAdapter = new MessageAdapter(this);
        messageAdapter.setOnChildClickListener(R.id.iv_ai_player, this);
        messageAdapter.setOnChildClickListener(R.id.iv_ai_copy, this);
        messageAdapter.setOnChildClickListener(R.id.iv_ai_refresh, this);
        messageAdapter.setOnChildClickListener(R.id.iv_download, this);
        mRecyclerView.setAdapter(messageAdapter);
        // The status bar's retry action goes through the lifecycle helper rather than straight to
        // the view, and the bar starts in the connecting state.
        webSocketStatusBarHelper = new WebSocketStatusBarHelper(this,
                mTvConnectionStatus,
                () -> webSocketLifecycleHelper.reconnect());
        webSocketStatusBarHelper.showConnecting();
        observeKeyboard();
    }

    @Override
    protected void initData() {
        String avatarUrl = CommonRepository.mOARepository.getLocalUser().getAvatar();
        messageAdapter.setAvatarUrl(avatarUrl);
        // Throws when the intent has no data_bundle. Only aiType 1, 2 and 3 set a title and start
        // the connection, and any other value leaves both untouched.
        aiType = Objects.requireNonNull(getIntent().getBundleExtra("data_bundle")).getInt("aiType");
        if (aiType == 1) {
            setTitle(R.string.app_ai_home_translation_ai);
            mAiChatView.initWebSocketAndAudio("qwen-plus");
        }
        if (aiType == 2) {
            setTitle(R.string.app_ai_home_translation_ds);
            mAiChatView.initWebSocketAndAudio("deepseek-v3.1");
        }
        if (aiType == 3) {
            setTitle(R.string.app_ai_home_translation_ti);
            mAiChatView.initWebSocketAndAudio("qwen-image");
        }
    }

    @Override
    public void onTextInput(String text) {
        ALog.d(TAG, "发送文本消息: " + text);
        // The user message is followed by a thinking placeholder, which the first AI result then
        // replaces as the last item.
        addMessage(new Message(text, System.currentTimeMillis(), 1, true));
        thinkMessage();
    }

    @Override
    public void onTextChanged(String text) {

    }

    @Override
    public void onVoiceStart() {
        ALog.d(TAG, "开始语音输入");
        // In voice mode, the transcription later overwrites this placeholder, because
        // onVoiceComplete appends the thinking placeholder after it.
        addMessage(new Message("开始说话...", System.currentTimeMillis(), 1, true));
    }

    @Override
    public void onVoiceDataSent(int packetId, int size) {
        ALog.d(TAG, "发送语音包 #" + packetId + ", 大小: " + size + " bytes");
    }

    @Override
    public void onVoiceComplete(long duration, long packetCount, String audioPath) {
        ALog.d(TAG, String.format("语音完成: %dms, %d bytes", duration, packetCount));
        thinkMessage();
    }

    @Override
    public void onVoiceTooShort(long duration) {
        ALog.d(TAG, "录音时间太短: " + duration + "ms");
        toast("录音时间太短，请至少保持1秒");
    }

    @Override
    public void onVoiceCancel() {
        ALog.d(TAG, "录音已取消");
    }

    @Override
    public void onVoiceError(String error) {
        ALog.e(TAG, "语音错误: " + error);
        toast("录音错误: " + error);
    }

    @Override
    public void onWebSocketConnected() {
        ALog.d(TAG, "WebSocket已连接");
        if (webSocketStatusBarHelper != null) {
            webSocketStatusBarHelper.showConnected();
        }
    }

    @Override
    public void onWebSocketDisconnected() {
        ALog.d(TAG, "WebSocket已断开");
        if (webSocketStatusBarHelper != null) {
            webSocketStatusBarHelper.showDisconnected();
        }
    }

    @Override
    public void onWebSocketError(String error) {
        ALog.e(TAG, "WebSocket错误: " + error);
        if (webSocketStatusBarHelper != null) {
            webSocketStatusBarHelper.showError(error);
        }
        toast("连接错误: " + error);
    }

    @Override
    public void onTranscriptionUpdate(String text) {
        ALog.d(TAG, "实时语音识别: " + text);
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // In voice mode the target index is the count minus 2, which skips the thinking
        // placeholder at the end: with 4 items it overwrites index 2. In text mode it overwrites
        // the last item. With too few items the index falls out of range, and the message is
        // appended instead.
        Message message = new Message(text, System.currentTimeMillis(), 1, true, 0L);
        if (mode.equals(AiChatView.InputMode.VOICE)) {
            updateMessageOrAppend(messageAdapter.getItemCount() - 2, message);
        } else {
            updateMessageOrAppend(messageAdapter.getItemCount() - 1, message);
        }
    }

    @Override
    public void onTranslationUpdate(String result) {
        ALog.d(TAG, "实时AI结果: " + result);

        if (TextUtils.isEmpty(result)) {
            return;
        }

        int type = 1;
        // AI results use message type 3 only for aiType 3; every other page uses type 1.
        if (aiType == 3) {
            type = 3;
        }

        Message message = new Message(result, System.currentTimeMillis(), type, false, 0L);

        // Each update replaces the last item, which is first the thinking placeholder and then the
        // previous result. With 5 items it overwrites index 4, and with none it appends.
        updateMessageOrAppend(messageAdapter.getItemCount() - 1, message);
    }

    @Override
    public void onTranscriptionComplete() {
        ALog.d(TAG, "识别完成");
    }

    @Override
    public void onModeChanged(AiChatView.InputMode newMode) {
        mode = newMode;
        Log.d(TAG, "切换输入模式: " + newMode);

        if (newMode.equals(AiChatView.InputMode.VOICE)) {
            hideKeyboard(mRootView);
        }
    }

    @Override
    public void onChildClick(RecyclerView recyclerView, View childView, int position) {
    }

    private void addMessage(Message message) {
        messageAdapter.addItem(message);
        scrollToBottom();
    }

    private void thinkMessage(){
        addMessage(new Message("正在思考...", System.currentTimeMillis(), 1, false));
    }

    private void setMessage(int pos,Message message) {
        messageAdapter.setItem(pos,message);
        scrollToBottom();
    }

    /**
     * Out-of-range indexes, including -1 and -2 on a short list, append instead of replacing, so
     * early updates never index past the list.
     */
    private void updateMessageOrAppend(int pos, Message message) {
        if (pos < 0 || pos >= messageAdapter.getItemCount()) {
            addMessage(message);
        } else {
            setMessage(pos, message);
        }
    }


    /**
     * Last keyboard height applied. Repeated inset callbacks with the same height therefore do not
     * restart the animation, and zero means the input is at rest.
     */
    private int lastKeyboardHeight = 0;

    private void observeKeyboard() {
        ViewCompat.setOnApplyWindowInsetsListener(mRootView, (view, insets) -> {
            // The bottom IME inset is the keyboard height in pixels. Any positive value lifts the
            // input view by that amount, and zero drops it back.
            int imeHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            if (imeHeight > 0) {
                moveInputUp(imeHeight);
            } else {
                resetInput();
            }
            return insets;
        });
    }

    private void moveInputUp(int keyboardHeight) {
        if (lastKeyboardHeight == keyboardHeight) return;
        lastKeyboardHeight = keyboardHeight;

        // Negative translation moves the view up: for a 900 px keyboard it ends at translationY
        // -900 after 200 ms.
        mAiChatView.animate()
                .translationY(-keyboardHeight)
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    private void resetInput() {
        // Clearing the stored height lets the next keyboard show animate again, even at the same
        // height as before.
        lastKeyboardHeight = 0;
        mAiChatView.animate()
                .translationY(0)
                .setDuration(200)
                .start();
    }

    private void scrollToBottom() {
        // The scroll runs 100 ms later and reads the count again at that time, so it targets the
        // newest last item and skips an empty list.
        mRecyclerView.postDelayed(() -> {
            if (messageAdapter.getItemCount() > 0) {
                mRecyclerView.smoothScrollToPosition(messageAdapter.getItemCount() - 1);
            }
        }, 100);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAiChatView != null) {
            mAiChatView.release();
        }
    }

    /**
     * The base activity obtains the connection delegate here and the status bar helper below.
     */
    @Override
    protected WebSocketLifecycleHelper getPageWebSocketLifecycleHelper() {
        return webSocketLifecycleHelper;
    }

    @Override
    protected WebSocketStatusBarHelper getPageWebSocketStatusBarHelper() {
        return webSocketStatusBarHelper;
    }
}
