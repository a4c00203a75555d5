/*
 * Runs a chat screen where typed text or a held-down voice recording is sent over a websocket
 * chosen by aiType, and each streamed reply fills a RecyclerView. A send adds the user item, then
 * puts a waiting placeholder at pendingResultIndex. A main-thread reminder rewrites that
 * placeholder once per second with the elapsed seconds. onUpdate replaces the placeholder with
 * streaming text, with an image, or with a voice prompt plus its reply. onWebsocketTaskFinish or
 * onWebsocketError then finalizes the item, and resetAiInteractionState clears the round flags
 * (isThinking, the current request mode flags, content and both indices). Auto-scroll follows new
 * output unless the user has dragged upward.
 */
package com.pelratec.earphone.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.shape.view.ShapeButton;
import com.hjq.shape.view.ShapeEditText;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.http.factory.VoiceServiceFactory;
import com.pelratec.earphone.http.tts.PlaybackCallback;
import com.pelratec.earphone.http.tts.TextToVoiceStreamManager;
import com.pelratec.earphone.http.websocket.VoiceWebCallback;
import com.pelratec.earphone.http.websocket.VoiceWebSocketClient;
import com.pelratec.earphone.http.websocket.WebSocketAudioStreamPlayer;
import com.pelratec.earphone.http.websocket.data.HOWebSocketProcessResult;
import com.pelratec.earphone.media.AudioRecorder;
import com.pelratec.earphone.model.entity.AIEntity;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.ui.adapter.AiAdapter;
import com.pelratec.earphone.ui.helper.AiConversationMotionPolicy;
import com.pelratec.earphone.ui.helper.WebSocketStatusBarHelper;
import com.pelratec.earphone.utils.AiStreamingMarkdownSegmenter;
import com.pelratec.earphone.utils.ChatUiUtil;
import com.pelratec.earphone.utils.DateUtil;
import com.pelratec.earphone.utils.DensyUtil;
import com.pelratec.earphone.utils.VibrateUtil;
import com.pelratec.earphone.utils.image.ImageUtil;
import com.pelratec.earphone.views.RecordButtonView;

import java.io.File;
import java.util.Objects;

/**
 * AI Conversation Page (Unified)
 * <p>
 * Handles AI chat, DeepSeek chat and AI image generation over a WebSocket connection,
 * with text and voice input.
 */
public class AIActivity extends AppActivity
    implements BaseAdapter.OnChildClickListener,
        RecordButtonView.OnLongPressListener,
        PlaybackCallback,
        AudioRecorder.PCMCallback,
        VoiceWebCallback,
        ImageUtil.DownloadListener {

  /**
   * The reminder fires every 1000 ms, so the placeholder's elapsed-seconds text changes once per
   * second.
   */
  private static final long THINKING_REMINDER_INTERVAL_MS = 1000L;
  /**
   * Auto-follow pauses only on an upward user scroll that leaves more than 24 dp hidden below the
   * viewport.
   */
  private static final int AUTO_FOLLOW_PAUSE_THRESHOLD_DP = 24;
  /**
   * Auto-follow resumes once 8 dp or less stays hidden below the viewport; a hidden distance
   * between 8 and 24 dp changes neither state.
   */
  private static final int AUTO_FOLLOW_RESUME_THRESHOLD_DP = 8;

  // Root Layout

  private LinearLayout mRootView;
  private RelativeLayout mRlChatStage;

  // RecyclerView

  private RecyclerView mRvAiList;
  private LinearLayoutManager mAiLayoutManager;
  /**
   * The list of user, text and image items that every append, update and scroll method reads by
   * index.
   */
  private AiAdapter adapter;

  // Bottom
  private RelativeLayout mRlBottomLayout;
  private TextView mTvConnectionStatus;

  // Input
  private LinearLayout mLlAiInput;
  private ImageView mIvVoice;
  private ShapeEditText mEtContent;
  private ShapeButton mBtnSend;

  // Voice Input
  private LinearLayout mLlAlSpeak;
  private ImageView mIvKeyboard;
  private RecordButtonView mRecordLong;

  private ClipboardManager clipboardManager;
  /**
   * The last clicked item child view; it is dimmed while its action runs and restored to full
   * alpha on playback finish or round reset.
   */
  private View childView;
  private TextToVoiceStreamManager streamManager;
  /**
   * Set and cleared by the playback callbacks of both the TTS stream manager and the websocket
   * audio player, since this activity is the callback for each; a replay is refused while it is
   * true.
   */
  private boolean isPlaying;
  /**
   * True between the first TTS audio chunk and stream completion; while it is true, tapping play
   * is ignored.
   */
  private boolean isAudioStream;
  /**
   * Null until the first connect; replaced with a new client whenever a connect finds it not
   * connected.
   */
  private VoiceWebSocketClient webSocketClient;
  /**
   * Set only by onWebsocketStatus and cleared by disconnectAiWebSocket; voice input starts only
   * when it is true.
   */
  private boolean isConnected; // WebSocket connected status
  /**
   * The item behind the last child click, shared by that click's branches.
   */
  private AIEntity aiEntity;
  /**
   * The prompt of the current round; image placeholders and image results take their request
   * prompt from it, and reset sets it to null.
   */
  private String content;
  private String avatar; // User avatar
  /**
   * Consumed by the first result of a round: the append methods add that result as a new item,
   * then set this back to false so later chunks replace it.
   */
  private boolean isAddItem = false; // true = add new item; false = replace last item
  private boolean isText = true; // true = text mode; false = voice mode
  private boolean isThinking; // Thinking status: disable related inputs until completed
  boolean isError; // Current round finished with error
  private boolean pendingVoiceStart; // Start voice input once websocket connection is ready
  /**
   * Holds a single message, so a second send before connection overwrites the first;
   * dispatchPendingTextIfNeeded sends it on the next connected status.
   */
  private String pendingTextMessage; // Pending text waiting for websocket connection
  private boolean currentRequestVoiceMode; // Current request is from voice mode
  private boolean currentRequestImageMode; // Current request is image mode
  private WebSocketAudioStreamPlayer webSocketAudioPlayer; // Audio player for WebSocket responses
  /**
   * Built as taskId#sentenceId, so each sentence of a voice reply plays as its own stream.
   */
  private String activeWebSocketAudioStreamKey; // Current playable stream of current round
  private String currentVoiceTaskId; // Current voice AI task id
  /**
   * -1 means no pending result; beginWaitingState sets it, and ensureVoicePromptMessage moves it
   * down one when it inserts a prompt in front.
   */
  private int pendingResultIndex = -1; // Index of last result message in the list
  private int pendingPromptIndex = -1; // Index of last stable voice prompt in the list
  /**
   * Wall-clock milliseconds when the current waiting state began; 0 before the first round, which
   * makes the elapsed time read 0.
   */
  private long thinkingStartTimeMs;
  /**
   * The prompt and result texts recorded once the server marks them complete; a later end message
   * that repeats them is skipped.
   */
  private String finalizedVoicePromptText; // Finalized prompt for the active voice task
  private String finalizedVoiceResultText; // Finalized result for the active voice task
  private boolean userDraggingList; // User is dragging conversation list
  /**
   * Set and cleared by updateAutoFollowStateByPosition; a forced scroll also clears it.
   */
  private boolean userPausedAutoFollow; // User paused auto-follow while reading history
  private int aiType; // 1=AI Chat 2=deepseek 3=AI image generation
  private WebSocketStatusBarHelper webSocketStatusBarHelper;
  /**
   * Hands the connection check, connect and disconnect of this page to the helper;
   * getPageWebSocketLifecycleHelper exposes the same instance.
   */
  private final WebSocketLifecycleHelper webSocketLifecycleHelper =
      new WebSocketLifecycleHelper(
          new WebSocketLifecycleHelper.Delegate() {
            @Override
            public boolean hasActiveConnection() {
              return webSocketClient != null && webSocketClient.isConnected();
            }

            @Override
            public boolean connectIfNeeded() {
              return connectAiWebSocketIfNeeded();
            }

            @Override
            public void disconnect() {
              disconnectAiWebSocket();
            }
          });
  /**
   * Bound to the main looper, so the reminder runnable can update adapter items directly.
   */
  private final Handler thinkingHandler = new Handler(Looper.getMainLooper());
  /**
   * Reschedules itself after each tick and stops on its own once the round is no longer thinking
   * or no placeholder index remains; stopThinkingReminder removes it early.
   */
  private final Runnable thinkingReminderRunnable =
      new Runnable() {
        @Override
        public void run() {
          if (!isThinking || pendingResultIndex < 0) {
            return;
          }
          updatePendingWaitingItem();
          thinkingHandler.postDelayed(this, THINKING_REMINDER_INTERVAL_MS);
        }
      };
  /**
   * The prompt and image URL from the latest aiType 3 update, overwritten on every such update.
   */
  String textImage;
  String imageUrl;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_ai_conversation;
  }

  /**
   * Binds views and the adapter, routes the four item child buttons to onChildClick, builds the
   * status bar whose retry action reconnects, and installs the scroll listener that drives
   * auto-follow.
   */
  @Override
  protected void initView() {
    // Root Layout
    mRootView = findViewById(R.id.root_view);
    mRlChatStage = findViewById(R.id.rl_chat_stage);
    // RecyclerView
    mRvAiList = findViewById(R.id.rv_ai_list);
    // BottomSheet
    mRlBottomLayout = findViewById(R.id.rl_bottom_layout);
    mTvConnectionStatus = findViewById(R.id.tv_connection_status);

    // Input Layout
    mLlAiInput = findViewById(R.id.ll_ai_input);
    mIvVoice = findViewById(R.id.iv_voice); // Switch to Voice Layout
    mEtContent = findViewById(R.id.et_content);
    mBtnSend = findViewById(R.id.btn_send); // Send Text Request

    // Voice Layout
    mLlAlSpeak = findViewById(R.id.ll_al_speak);
    mIvKeyboard = findViewById(R.id.iv_keyboard); // Switch to Text Layout
    mRecordLong = findViewById(R.id.record_long);

    // RecyclerView
    mAiLayoutManager = new LinearLayoutManager(this);
    mRvAiList.setLayoutManager(mAiLayoutManager);
    // adapter
    adapter = new AiAdapter(this);

    // A tap on an item opens a preview only for an image item whose state is success, whose load
    // is complete and whose content, the image URL, is non-empty.
    adapter.setOnItemClickListener(
        new BaseAdapter.OnItemClickListener() {
          @Override
          public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
                AIEntity aiEntity = adapter.getItem(position);
                if (aiEntity == null) {
                  return;
                }

                // Open preview for a successfully loaded image response
                if (aiEntity.getType() == 2) {
                  if (aiEntity.getImageState() == AIEntity.IMAGE_STATE_SUCCESS
                      && aiEntity.isImageLoadCompleted()
                      && !TextUtils.isEmpty(aiEntity.getContent())) {
                    AIImagePreviewActivity.start(AIActivity.this, aiEntity.getContent());
                  }
                }
              }
        });

    // Click Event Listeners
    adapter.setOnChildClickListener(R.id.iv_ai_player, this); // Play Audio
    adapter.setOnChildClickListener(R.id.iv_ai_copy, this); // Copy Text
    adapter.setOnChildClickListener(R.id.iv_ai_refresh, this); // Regenerate Content
    adapter.setOnChildClickListener(R.id.iv_download, this); // Download Image

    mRvAiList.setAdapter(adapter);

    // Set Click Event Handlers
    setOnClickListener(mIvVoice, mBtnSend, mIvKeyboard);

    // Voice Recording Listener
    mRecordLong.setOnRecordListener(this, this);

    // Initialize Send Button State
    updateInputActionState();
    // The status bar's retry action does nothing while a round is thinking, so a reconnect cannot
    // drop an answer that is still streaming.
    webSocketStatusBarHelper = new WebSocketStatusBarHelper(this, mTvConnectionStatus, () -> {
      if (isThinking) {
        return;
      }
      webSocketLifecycleHelper.reconnect();
    });
    // Add Bottom Padding
    ChatUiUtil.getInstance()
        .init(
            mRootView, mRlChatStage, mRlBottomLayout, DensyUtil.dp2px(this, 72), 0);
    applyNavigationBarInsetPaddingToContent();
    webSocketStatusBarHelper.showConnecting();

    // RecyclerView Optimize
    mRvAiList.setHasFixedSize(true);
    // With no item animator, the many notifyItemChanged calls made while text streams redraw in
    // place without change animations.
    mRvAiList.setItemAnimator(null);
    // Dragging marks the list as user-driven; reaching idle checks the bottom distance again and
    // resumes following if a round is still producing output.
    mRvAiList.addOnScrollListener(
        new RecyclerView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
              userDraggingList = true;
              return;
            }
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
              userDraggingList = false;
              // Called with delta 0 and not user-driven, so only the resume branch can fire here;
              // a resume while thinking snaps back to the latest message.
              if (updateAutoFollowStateByPosition(0, false) && isThinking) {
                scrollToLatestMessage(false);
                return;
              }
              if (!userPausedAutoFollow && isThinking) {
                scrollToLatestMessage(false);
              }
            }
          }

          @Override
          public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Programmatic smoothScrollBy also calls onScrolled; this guard keeps auto-follow's
            // own scrolling from ever pausing it.
            if (!userDraggingList) {
              return;
            }
            if (updateAutoFollowStateByPosition(dy, true) && isThinking) {
              scrollToLatestMessage(false);
            }
          }
        });
  }

  @Override
  protected void initData() {
    // requireNonNull throws if the intent has no data_bundle; an aiType other than 1, 2 or 3
    // leaves the title unset, and no websocket is created for it.
    aiType =
        Objects.requireNonNull(getIntent().getBundleExtra("data_bundle"))
            .getInt("aiType");
    if (aiType == 1) {
      setTitle(R.string.app_ai_home_translation_ai);
    }
    if (aiType == 2) {
      setTitle(R.string.app_ai_home_translation_ds);
    }
    if (aiType == 3) {
      setTitle(R.string.app_ai_home_translation_ti);
    }
    webSocketLifecycleHelper.connectNow();
    streamManager = VoiceServiceFactory.getInstance().getTTSManager();
    webSocketAudioPlayer = new WebSocketAudioStreamPlayer();
    // The player reports start and finish through the same PlaybackCallback methods as
    // text-to-speech.
    webSocketAudioPlayer.setCallback(this);
    clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    // Recorded PCM now reaches onPcmData; onDestroy removes this listener.
    AudioRecorder.getInstance().setRecordPCMListener(this);
    // The avatar is attached to every user prompt item this page creates.
    avatar = CommonRepository.mOARepository.getLocalUser().getAvatar();
  }

  // -----------------------
  // Click Event Handling
  // -----------------------

  /**
   * Handle view click events
   *
   * @param view clicked view
   */
  @Override
  public void onClick(View view) {
    super.onClick(view);
    // Switch to Voice Layout
    if (view == mIvVoice) {
      // Switching modes is refused under the same lock that disables the two switch icons.
      if (isBottomSwitchLocked()) {
        return;
      }
      isText = false;
      mLlAlSpeak.setVisibility(View.VISIBLE);
      mLlAiInput.setVisibility(View.GONE);
      ChatUiUtil.getInstance().setVoiceModeVisible(true); // Voice：Dynamic Bottom Padding
      hideKeyboard(view);
      // Forcing a scroll clears any paused auto-follow, so the latest message is visible after the
      // layout change.
      scrollToLatestMessage(true);
    }
    // Switch to Text Layout
    if (view == mIvKeyboard) {
      if (isBottomSwitchLocked()) {
        return;
      }
      isText = true;
      mLlAlSpeak.setVisibility(View.GONE);
      mLlAiInput.setVisibility(View.VISIBLE);
      ChatUiUtil.getInstance().setVoiceModeVisible(false); // Text: Reset Bottom Padding
      mEtContent.requestFocus();
      scrollToLatestMessage(true);
    }
    // Send Text Request
    if (view == mBtnSend) {
      // The send button can still fire a click between lock changes, so the lock is checked again
      // here.
      if (isTextSendLocked()) {
        return;
      }
      content = mEtContent.getText().toString().trim();

      if (TextUtils.isEmpty(content)) {
        toast(R.string.app_ai_content_not_empty);
        return;
      }
      // isThinking must be set before the items are added, so updateInputActionState sees the
      // round and locks the inputs.
      isThinking = true;
      currentRequestVoiceMode = false;
      if (aiType == 3) {
        currentRequestImageMode = true;
        isAddItem = true;
        isError = false;
        AIEntity userAiEntity = new AIEntity(avatar, content, 0);
        adapter.addItem(userAiEntity);
        scrollToLatestMessage(true);
        // The target equals getItemCount(), which is one past the end, so beginWaitingState
        // appends; e.g., 4 items plus the new user item gives 5, the placeholder lands at index 5
        // and pendingResultIndex becomes 5.
        showImageWaitingState(adapter.getItemCount(), content);
        updateInputActionState();
        sendAiText(content);
      } else {
        currentRequestImageMode = false;
        isAddItem = true;
        isError = false;
        AIEntity userAiEntity = new AIEntity(avatar, content, 0);
        adapter.addItem(userAiEntity);
        scrollToLatestMessage(true);
        showTextWaitingState(adapter.getItemCount());
        updateInputActionState();
        sendAiText(content);
      }

      // The field is cleared even when sendAiText only queued the text for a later connection.
      mEtContent.setText("");
    }
  }

  /**
   * Handle item child view click events
   *
   * @param recyclerView parent RecyclerView
   * @param childView clicked child view
   * @param position item position
   */
  @Override
  public void onChildClick(RecyclerView recyclerView, View childView, int position) {
    // The view and item are kept in fields so later playback and reset callbacks can restore the
    // view's alpha.
    this.childView = childView;
    int viewId = childView.getId();
    aiEntity = adapter.getItem(position);

    // Play AI Text Audio
    if (viewId == R.id.iv_ai_player) {
      // Play, copy and refresh are ignored while a round is thinking; download is not.
      if (isThinking) {
        return;
      }
      isError = false;
      String text = aiEntity.getContent().trim();

      // A replay is refused while any audio is still arriving or playing; the dimmed button
      // returns to full alpha in onPlaybackFinished.
      if (TextUtils.isEmpty(text) || isAudioStream || isPlaying) {
        return;
      }
      childView.setAlpha(0.5f);

      CommonRepository.mTranslationRepository.onTextStreamToVoice(
          this, aiEntity.getLanguageCode(), streamManager, text, this);
    }
    // Copy Text
    if (viewId == R.id.iv_ai_copy) {
      if (isThinking) {
        return;
      }
      isError = false;
      String text = aiEntity.getContent();
      if (TextUtils.isEmpty(text)) {
        return;
      }
      ClipData clipData = ClipData.newPlainText("label", text);
      clipboardManager.setPrimaryClip(clipData);
      toast(getString(R.string.app_ai_home_copy));
    }

    // Regenerate Content
    if (viewId == R.id.iv_ai_refresh) {
      // isThinking is set before the checks below, so each early exit calls
      // resetAiInteractionState to release it again.
      if (isThinking) {
        return;
      }
      isError = false;
      isThinking = true;
      // Image response: regenerate in place from its stored prompt
      if (aiEntity != null && aiEntity.getType() == 2) {
        String imagePrompt = aiEntity.getRequestContent();
        if (TextUtils.isEmpty(imagePrompt)) {
          resetAiInteractionState(true);
          toast(R.string.app_ai_content_not_empty);
          return;
        }
        content = imagePrompt;
        currentRequestVoiceMode = false;
        currentRequestImageMode = true;
        isAddItem = false;
        showImageWaitingState(position, content);
        childView.setAlpha(0.5f);
        updateInputActionState();
        sendAiText(content);
        return;
      }
      // Marking the clicked reply not completed makes hasPendingDisplayTask treat it as pending,
      // which locks text input while it regenerates.
      markAiResponseCompleted(position, false);
      if (position <= 0) {
        resetAiInteractionState(true);
        return;
      }
      // Get last question
      AIEntity userAiEntity = adapter.getItem(position - 1);
      if (userAiEntity == null) {
        resetAiInteractionState(true);
        return;
      }
      content = userAiEntity.getContent();
      if (TextUtils.isEmpty(content)) {
        resetAiInteractionState(true);
        toast(R.string.app_ai_content_not_empty);
        return;
      }
      currentRequestVoiceMode = false;
      currentRequestImageMode = false;
      // The thinking placeholder replaces the old reply at its own position rather than being
      // appended.
      showTextWaitingState(position);
      childView.setAlpha(0.5f);
      sendAiText(content);
    }
    // Download Image Response
    if (viewId == R.id.iv_download) {
      // An image item's content is its URL; the file is named from the current time with a .png
      // suffix.
      if (hasFilePermission()) {
        ImageUtil.downloadImage(
            this,
            aiEntity.getContent(),
            DateUtil.timeStrFile(System.currentTimeMillis()) + ".png",
            this);
      }
    }
  }

  // -----------------------
  // Callback Methods
  // -----------------------

  @Override
  public void onImageSuccess(File file) {
    // The downloaded file is decoded and saved to the gallery; closing the dialog and the toast
    // are queued through post.
    if (file == null || TextUtils.isEmpty(file.getAbsolutePath())) {
      return;
    }
    ImageUtil.saveImageToGallery(this, BitmapFactory.decodeFile(file.getAbsolutePath()),
        System.currentTimeMillis() + "");
    post(
        () -> {
          hideDialog();
          toast(R.string.app_gallery_gallery_save);
        });
  }

  @Override
  public void onImageError(String msg) {
    toast(msg);
  }

  @Override
  public void onImageProgress(int percent, long downloadedBytes, long totalBytes) {}

  /**
   * Audio data received
   *
   * @param audioData audio data
   */
  @Override
  public void onAudioDataReceived(byte[] audioData) {
    isAudioStream = true;
  }

  /** Audio stream completed */
  @Override
  public void onStreamComplete() {
    isAudioStream = false;
  }

  /** Playback started */
  @Override
  public void onPlaybackStarted() {
    isPlaying = true;
  }

  /** Playback finished */
  @Override
  public void onPlaybackFinished() {
    // Clears the active websocket stream key and restores the dimmed play button for both audio
    // sources.
    isPlaying = false;
    activeWebSocketAudioStreamKey = null;
    if (childView != null) {
      childView.setAlpha(1.0f);
    }
  }

  /** Playback error */
  @Override
  public void onError(Exception e) {}

  @Override
  public void onTimeFinish(int time) {}

  /**
   * Recorded PCM audio data callback
   *
   * @param pcmData PCM audio data
   */
  @Override
  public void onPcmData(byte[] pcmData) {
    // Each recorded chunk goes straight to the current client; chunks are dropped while no client
    // exists.
    if (webSocketClient != null) {
      webSocketClient.sendAudioData(pcmData);
    }
  }

  // -----------------------
  // Voice operate（RecordButtonView）
  // -----------------------

  /** Voice recording button long pressed start */
  @Override
  public void onPressStart() {
    if (!hasRecordAudioPermission()) {
      return;
    }
    if (isThinking) {
      return;
    }
    // The flag is set before connecting, so onWebsocketStatus(true) can start recording if the
    // connection is not ready yet.
    pendingVoiceStart = true;
    connectAiWebSocketIfNeeded();
    // When already connected, recording starts at once; otherwise it starts from the status
    // callback.
    if (isConnected) {
      startAiVoiceInput();
    }
  }

  /** Voice recording button long pressed finished */
  @Override
  public void onPressFinish(boolean tooShortTime) {
    // Clearing the flag first stops a connection that arrives after release from starting a
    // recording.
    pendingVoiceStart = false;
    // Stop Audio Record
    AudioRecorder.getInstance().stop();
    if (mRecordLong != null) {
      // Posted to the record button, so the state update runs on a later pass of its message
      // queue.
      mRecordLong.post(this::updateInputActionState);
    } else {
      updateInputActionState();
    }

    // Send Finish Request
    if (webSocketClient != null && !isError && isThinking) {
      if (aiType == 3) {
        // content was cleared when recording started, so an image placeholder has an empty prompt
        // until the transcription arrives.
        showImageWaitingState(adapter.getItemCount(), content);
      } else {
        showTextWaitingState(adapter.getItemCount());
      }
      if (aiType == 3) {
        // Image rounds and chat rounds close the audio with different end messages.
        webSocketClient.sendEndOfStream(); // imageUrl
      } else {
        webSocketClient.sendAIEndOfStream(); // text voice
      }
    }
  }

  // -----------------------
  // WebSocket Callback
  // -----------------------

  @Override
  public void onWebsocketStatus(boolean status) {
    isConnected = status;
    if (webSocketStatusBarHelper != null) {
      if (status) {
        webSocketStatusBarHelper.showConnected();
      } else {
        webSocketStatusBarHelper.showDisconnected();
      }
    }
    // A connection flushes any queued text first, then starts a voice input waiting on it.
    if (status) {
      dispatchPendingTextIfNeeded();
      if (pendingVoiceStart) {
        startAiVoiceInput();
      }
    }
  }

  /**
   * Listen for WebSocket real-time response
   *
   * @param data WebSocket response
   */
  @Override
  public void onUpdate(HOWebSocketProcessResult data) {
    // Every image-type update, text or voice, goes to the image handler with its prompt text and
    // URL.
    if (aiType == 3) {
      textImage = data.transcriptionText;
      imageUrl = data.imageUrl;
      handleImageGenerationUpdate(data, textImage, imageUrl);
    } else {
      String transcriptionText = data.transcriptionText;
      String translationText = data.translationText;
      // A typed request uses only the reply text; each update builds a new item that replaces the
      // pending one, so the newest text supersedes the last.
      if (!currentRequestVoiceMode) {
        if (!TextUtils.isEmpty(translationText)) {
          stopThinkingReminder();
          AIEntity resultEntity =
              new AIEntity("", translationText, "", 1);
          boolean isCompleted = isResultCompleted(data);
          boolean isTerminal = isResultTerminal(data);
          resultEntity.setResponseCompleted(isCompleted);
          resultEntity.setDisplayCompleted(
              AiMessageDisplayPolicy.resolveDisplayCompleted(translationText, isCompleted, isTerminal));
          syncAiStreamingMarkdownFields(resultEntity);
          appendOrUpdateSingleResult(resultEntity);
          // Inputs are unlocked as soon as the server marks the reply complete, without waiting
          // for the task finish callback.
          if (isCompleted) {
            updateInputActionState();
          }
        }
        return;
      }

      // Audio is handled before the duplicate check, so a repeated end message still closes its
      // audio stream.
      handleWebSocketVoiceOutput(data);
      if (shouldSkipVoiceTerminalDuplicate(data, transcriptionText, translationText)) {
        return;
      }
      // Completed texts are recorded only after the duplicate check, so they are compared with
      // values from earlier messages.
      rememberVoiceTaskFinalSnapshot(data, transcriptionText, translationText);
      AIEntity transcriptionEntity = TextUtils.isEmpty(transcriptionText)
          ? null
          : new AIEntity(avatar, transcriptionText, "", 0);
      if (!TextUtils.isEmpty(translationText)) {
        stopThinkingReminder();
      }
      AIEntity resultEntity = TextUtils.isEmpty(translationText)
          ? null
          : new AIEntity("", translationText, "", 1);
      if (resultEntity != null) {
        boolean isCompleted = isResultCompleted(data);
        boolean isTerminal = isResultTerminal(data);
        resultEntity.setResponseCompleted(isCompleted);
        resultEntity.setDisplayCompleted(
            AiMessageDisplayPolicy.resolveDisplayCompleted(translationText, isCompleted, isTerminal));
        syncAiStreamingMarkdownFields(resultEntity);
      }
      // The transcription becomes or updates the user's prompt item, and the reply updates the
      // pending result item.
      appendOrUpdateVoiceResult(transcriptionEntity, resultEntity);
    }
  }

  /** Listen for WebSocket response Finish */
  @Override
  public void onWebsocketTaskFinish() {
    // The active stream is marked complete instead of stopped, and the error path stops it
    // instead.
    completeWebSocketAudioPlayback();
    // Changes the item only if it is still a placeholder, so a round with no reply shows the retry
    // text or a failed image.
    finalizePendingWaitingItem(null);
    markLatestAiResponseCompleted(true);
    // false keeps any queued text, so a message waiting for connection survives the end of this
    // round.
    resetAiInteractionState(false);
  }

  /**
   * Listen for WebSocket response Error
   *
   * @param error Error message
   */
  @Override
  public void onWebsocketError(String error) {
    stopWebSocketAudioPlayback();
    toast(error);
    isError = true;
    if (webSocketStatusBarHelper != null) {
      webSocketStatusBarHelper.showError(error);
    }
    // A placeholder still waiting becomes the error text, or a failed image with the error above
    // the retry hint.
    finalizePendingWaitingItem(error);
    resetAiInteractionState(true);
  }

  // -----------------------
  // Tools Methods
  // -----------------------

  /**
   * Data result callback: a successful string result is added as an image item
   *
   * @param resultCode Result Code
   * @param message Response Message
   * @param data Result data
   */
  @Override
  public void onDataResult(int resultCode, String message, Object data) {
    if (resultCode != 0 || !(data instanceof String)) {
      return;
    }
    // Clears the whole round, queued text included, before the result is added as an image item.
    resetAiInteractionState(true);
    String question = String.valueOf(data);
    AIEntity userAiEntity = new AIEntity("", question, "", 2);
    adapter.addItem(userAiEntity);
    scrollToLatestMessage(true);
  }

  @Override
  protected void onDestroy() {
    AudioRecorder.getInstance().stop();
    AudioRecorder.getInstance().removeRecordPCMListener(this); //  Remove Recording PCM Callback

    ChatUiUtil.getInstance().onDestroy(); // Release  Listener and Refrence Object

    if (streamManager != null) {
      streamManager.stop();
    }

    // Released and set to null, so the null checks in the audio handlers skip any update that
    // arrives later.
    if (webSocketAudioPlayer != null) {
      webSocketAudioPlayer.release();
      webSocketAudioPlayer = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    // Leaving the foreground stops recording and audio and abandons the round, queued text
    // included.
    AudioRecorder.getInstance().stop();
    stopWebSocketAudioPlayback();
    resetAiInteractionState(true);
    super.onStop();
  }

  /** Create the WebSocket matching the current AI type */
  private boolean connectAiWebSocketIfNeeded() {
    // Returns true without reconnecting when already connected; any client that reports not
    // connected is disconnected and replaced.
    if (webSocketClient != null && webSocketClient.isConnected()) {
      return true;
    }
    disconnectAiWebSocket();
    if (aiType == 1) {
      webSocketClient = VoiceServiceFactory.getInstance().createAndConnectAIChat(this);
    } else if (aiType == 2) {
      webSocketClient = VoiceServiceFactory.getInstance().createAndConnectDeepSeek(this);
    } else if (aiType == 3) {
      webSocketClient = VoiceServiceFactory.getInstance().createAndConnectAIImage(this);
    }
    // Returns false for an aiType outside 1 to 3, since no client is created.
    return webSocketClient != null;
  }

  private void disconnectAiWebSocket() {
    isConnected = false;
    if (webSocketStatusBarHelper != null) {
      webSocketStatusBarHelper.showDisconnected();
    }
    if (webSocketClient != null) {
      webSocketClient.disconnect();
      webSocketClient = null;
    }
  }

  private void startAiVoiceInput() {
    // Runs only when voice start was requested, the socket is connected and a client exists.
    if (!pendingVoiceStart || !isConnected || webSocketClient == null) {
      return;
    }
    // A round already running cancels the pending request instead of queueing it.
    if (isThinking) {
      pendingVoiceStart = false;
      return;
    }
    pendingVoiceStart = false;
    isError = false;
    isThinking = true;
    isAddItem = true;
    currentRequestVoiceMode = true;
    currentRequestImageMode = aiType == 3;
    // The returned task id is the baseline for duplicate end detection; it is updated from later
    // server messages that carry a task id.
    currentVoiceTaskId = webSocketClient.startAudioTask(buildAiVoiceTaskConfig());
    finalizedVoicePromptText = null;
    finalizedVoiceResultText = null;
    content = null;
    updateInputActionState();
    mRecordLong.setTvRecord(R.string.app_ai_home_translation_speaking);
    VibrateUtil.vSimple(this, 200);
    // From here, recorded PCM flows through onPcmData to the websocket until onPressFinish stops
    // the recorder.
    AudioRecorder.getInstance().start();
  }

  private void sendAiText(String text) {
    if (TextUtils.isEmpty(text)) {
      return;
    }
    // Sends at once when connected; otherwise the text is queued and a connection is requested,
    // and onWebsocketStatus sends it.
    if (webSocketClient != null && webSocketClient.isConnected()) {
      webSocketClient.sendTextData(text, buildAiTextTaskConfig());
      return;
    }
    pendingTextMessage = text;
    connectAiWebSocketIfNeeded();
  }

  private void dispatchPendingTextIfNeeded() {
    if (TextUtils.isEmpty(pendingTextMessage)
        || webSocketClient == null
        || !webSocketClient.isConnected()) {
      return;
    }
    String text = pendingTextMessage;
    // The field is cleared before sending, so the queued text goes out at most once.
    pendingTextMessage = null;
    webSocketClient.sendTextData(text, buildAiTextTaskConfig());
  }

  @Override
  protected WebSocketLifecycleHelper getPageWebSocketLifecycleHelper() {
    return webSocketLifecycleHelper;
  }

  @Override
  protected WebSocketStatusBarHelper getPageWebSocketStatusBarHelper() {
    return webSocketStatusBarHelper;
  }

  /** Reset the interaction state of the current round */
  private void resetAiInteractionState(boolean clearPendingText) {
    stopThinkingReminder();
    pendingVoiceStart = false;
    if (clearPendingText) {
      pendingTextMessage = null;
    }
    isThinking = false;
    isError = false;
    isAddItem = false;
    currentRequestVoiceMode = false;
    currentRequestImageMode = false;
    currentVoiceTaskId = null;
    finalizedVoicePromptText = null;
    finalizedVoiceResultText = null;
    content = null;
    pendingResultIndex = -1;
    pendingPromptIndex = -1;
    // Restores the button dimmed by a play, refresh or voice action.
    if (childView != null) {
      childView.setAlpha(1.0f);
    }
    // Voice padding stays only if the page is in voice mode and the voice layout is actually
    // visible.
    ChatUiUtil.getInstance()
        .setVoiceModeVisible(
            !isText && mLlAlSpeak != null && mLlAlSpeak.getVisibility() == View.VISIBLE);
    updateInputActionState();
  }

  /** Play streamed WebSocket audio for voice requests */
  private void handleWebSocketVoiceOutput(HOWebSocketProcessResult hoWebSocketProcessResult) {
    // Audio is played only for voice rounds and only from updates that carry audio data.
    if (!currentRequestVoiceMode
        || hoWebSocketProcessResult == null
        || !hoWebSocketProcessResult.hasAudioData()
        || webSocketAudioPlayer == null) {
      return;
    }
    if (!TextUtils.isEmpty(hoWebSocketProcessResult.taskId)) {
      currentVoiceTaskId = hoWebSocketProcessResult.taskId;
    }
    String audioStreamKey = buildAudioStreamKey(hoWebSocketProcessResult);
    activeWebSocketAudioStreamKey = audioStreamKey;
    webSocketAudioPlayer.appendAudio(
        audioStreamKey,
        hoWebSocketProcessResult.audioData,
        hoWebSocketProcessResult.audioSampleRate);
    // A sentence end, task end or stop closes that sentence's stream.
    if (hoWebSocketProcessResult.sentenceEnd
        || hoWebSocketProcessResult.isEnd
        || hoWebSocketProcessResult.isStopped) {
      webSocketAudioPlayer.completeStream(audioStreamKey);
    }
  }

  private String buildAudioStreamKey(HOWebSocketProcessResult hoWebSocketProcessResult) {
    // E.g., task id "t1" with sentence 3 gives "t1#3"; an empty id gives "ai#3"; a null result
    // gives "ai#-1".
    String taskId =
        hoWebSocketProcessResult == null ? "" : hoWebSocketProcessResult.taskId;
    if (TextUtils.isEmpty(taskId)) {
      taskId = "ai";
    }
    return taskId + "#" + (hoWebSocketProcessResult == null ? -1 : hoWebSocketProcessResult.sentenceId);
  }

  private void stopWebSocketAudioPlayback() {
    activeWebSocketAudioStreamKey = null;
    if (webSocketAudioPlayer != null) {
      webSocketAudioPlayer.stop();
    }
  }

  private void completeWebSocketAudioPlayback() {
    // Only the stream of the current round is completed; without an active key nothing happens.
    if (webSocketAudioPlayer == null || TextUtils.isEmpty(activeWebSocketAudioStreamKey)) {
      return;
    }
    webSocketAudioPlayer.completeStream(activeWebSocketAudioStreamKey);
  }

  /**
   * Both task configs take their model from resolveAiModel.
   */
  private VoiceWebSocketClient.SessionConfig buildAiTextTaskConfig() {
    return new VoiceWebSocketClient.SessionConfig()
        .setModel(resolveAiModel())
        .setOutputAudioEnabled(false); // No audio output
  }

  private VoiceWebSocketClient.SessionConfig buildAiVoiceTaskConfig() {
    return new VoiceWebSocketClient.SessionConfig()
        .setModel(resolveAiModel())
        .setOutputAudioEnabled(false); // No audio output
  }

  private String resolveAiModel() {
    // Any aiType other than 2 or 3 falls to the default model.
    if (aiType == 2) { // DeepSeek
      return "deepseek-v3.1";
    } else if (aiType == 3) { // Ai Image
      return "qwen-image";
    } else { // AI Chat
      return "qwen-plus";
    }
  }

  /**
   * Image and voice rounds lock until the round ends; typed text, or no round at all, locks only
   * while a reply item is still displaying, so the lock can lift before the task finish callback.
   */
  private boolean isBottomSwitchLocked() {
    if (currentRequestImageMode) {
      return isThinking;
    }
    if (currentRequestVoiceMode) {
      return isThinking;
    }
    return hasPendingDisplayTask();
  }

  /**
   * Uses the same rules as the mode-switch lock; the two stay separate so each can change on its
   * own.
   */
  private boolean isTextSendLocked() {
    if (currentRequestImageMode) {
      return isThinking;
    }
    if (currentRequestVoiceMode) {
      return isThinking;
    }
    return hasPendingDisplayTask();
  }

  private void updateInputActionState() {
    boolean switchLocked = isBottomSwitchLocked();
    boolean canSwitchMode = !switchLocked;
    boolean sendLocked = isTextSendLocked();
    boolean canSendText = !sendLocked;
    // During an active voice recording the record button stays enabled even though mode switching
    // is locked.
    boolean voiceStopLocked = currentRequestVoiceMode && mRecordLong != null && mRecordLong.isRecording();
    boolean canInteractVoice = !switchLocked || voiceStopLocked;
    if (mIvVoice != null) {
      mIvVoice.setEnabled(canSwitchMode);
      mIvVoice.setClickable(canSwitchMode);
      mIvVoice.setAlpha(canSwitchMode ? 1.0f : 0.5f);
    }
    if (mIvKeyboard != null) {
      mIvKeyboard.setEnabled(canSwitchMode);
      mIvKeyboard.setClickable(canSwitchMode);
      mIvKeyboard.setAlpha(canSwitchMode ? 1.0f : 0.5f);
    }
    if (mBtnSend != null) {
      mBtnSend.setEnabled(canSendText);
      mBtnSend.setClickable(canSendText);
      mBtnSend.setAlpha(canSendText ? 1.0f : 0.5f);
    }
    if (mRecordLong != null) {
      mRecordLong.setEnabled(canInteractVoice);
      mRecordLong.setClickable(canInteractVoice);
      mRecordLong.setAlpha(canInteractVoice ? 1.0f : 0.5f);
    }
  }

  /**
   * A valid pending index decides alone: pending only if it holds a text reply not yet
   * display-completed, so an image placeholder there never locks. Otherwise the newest
   * non-placeholder text reply decides; e.g., [user, reply done, user, reply streaming] returns
   * true.
   */
  private boolean hasPendingDisplayTask() {
    if (adapter == null || adapter.getItemCount() <= 0) {
      return false;
    }
    if (pendingResultIndex >= 0 && pendingResultIndex < adapter.getItemCount()) {
      AIEntity pendingEntity = adapter.getItem(pendingResultIndex);
      return pendingEntity != null
          && pendingEntity.getType() == 1
          && !pendingEntity.isDisplayCompleted();
    }
    for (int index = adapter.getItemCount() - 1; index >= 0; index--) {
      AIEntity aiEntity = adapter.getItem(index);
      if (aiEntity == null || aiEntity.getType() != 1) {
        continue;
      }
      if (aiEntity.isWaitingPlaceholder()) {
        continue;
      }
      return !aiEntity.isDisplayCompleted();
    }
    return false;
  }

  /**
   * Updates the pending item if there is one, otherwise appends once per round, otherwise replaces
   * the last item.
   */
  private void appendOrUpdateSingleResult(AIEntity resultEntity) {
    if (resultEntity == null) {
      return;
    }
    if (pendingResultIndex >= 0 && pendingResultIndex < adapter.getItemCount()) {
      updateAiTextEntity(pendingResultIndex, resultEntity);
      scrollToLatestMessage(false);
      return;
    }

    if (isAddItem || adapter.getItemCount() == 0) {
      isAddItem = false;
      adapter.addItem(resultEntity);
      scrollToLatestMessage(true);
      return;
    }

    updateAiEntity(adapter.getItemCount() - 1, resultEntity);
    scrollToLatestMessage(false);
  }

  /**
   * The prompt is placed first because inserting it can shift pendingResultIndex down by one.
   */
  private void appendOrUpdateVoiceResult(
      AIEntity transcriptionEntity, AIEntity resultEntity) {
    if (transcriptionEntity != null) {
      ensureVoicePromptMessage(transcriptionEntity.getContent());
    }

    if (resultEntity == null) {
      scrollToLatestMessage(false);
      return;
    }

    if (pendingResultIndex >= 0 && pendingResultIndex < adapter.getItemCount()) {
      updateAiTextEntity(pendingResultIndex, resultEntity);
      scrollToLatestMessage(false);
      return;
    }

    if (isAddItem || adapter.getItemCount() == 0) {
      isAddItem = false;
      adapter.addItem(resultEntity);
      scrollToLatestMessage(true);
      return;
    }

    // An append without a pending index never overwrites a user prompt; a non-text last item gets
    // a new reply after it.
    AIEntity lastEntity = adapter.getItem(adapter.getItemCount() - 1);
    if (lastEntity == null || lastEntity.getType() != 1) {
      adapter.addItem(resultEntity);
      scrollToLatestMessage(true);
      return;
    }

    updateAiTextEntity(adapter.getItemCount() - 1, resultEntity);
    scrollToLatestMessage(false);
  }

  /**
   * An out-of-range position appends; a type change removes and re-inserts so the item rebinds
   * with another view type; the same type is replaced in place.
   */
  private void updateAiEntity(int position, AIEntity resultEntity) {
    if (resultEntity == null) {
      return;
    }
    if (position < 0 || position >= adapter.getItemCount()) {
      adapter.addItem(resultEntity);
      return;
    }

    AIEntity existingEntity = adapter.getItem(position);
    if (existingEntity == null) {
      adapter.setItem(position, resultEntity);
      return;
    }
    if (existingEntity.getType() != resultEntity.getType()) {
      adapter.removeItem(position);
      adapter.addItem(position, resultEntity);
      return;
    }
    adapter.setItem(position, resultEntity);
  }

  /**
   * Same-type text updates write straight into the data list and send a text payload, a partial
   * rebind; when display completes, the action buttons are rebound and the input locks checked
   * again.
   */
  private void updateAiTextEntity(int position, AIEntity resultEntity) {
    if (resultEntity == null) {
      return;
    }
    if (position < 0 || position >= adapter.getItemCount()) {
      adapter.addItem(resultEntity);
      return;
    }

    AIEntity existingEntity = adapter.getItem(position);
    if (existingEntity == null || existingEntity.getType() != resultEntity.getType()) {
      updateAiEntity(position, resultEntity);
      return;
    }
    if (adapter.getData() == null) {
      updateAiEntity(position, resultEntity);
      return;
    }
    adapter.getData().set(position, resultEntity);
    adapter.notifyItemChanged(position, AiAdapter.PAYLOAD_TEXT);
    if (resultEntity.isDisplayCompleted()) {
      adapter.notifyItemChanged(position, AiAdapter.PAYLOAD_ACTIONS);
      updateInputActionState();
    }
  }

  /**
   * Acts only on text replies; both completion flags take the given value, and streaming markdown
   * is cleared only when marked complete.
   */
  private void markAiResponseCompleted(int position, boolean displayCompleted) {
    if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
      return;
    }
    AIEntity aiEntity = adapter.getItem(position);
    if (aiEntity == null || aiEntity.getType() != 1) {
      return;
    }
    aiEntity.setResponseCompleted(displayCompleted);
    aiEntity.setDisplayCompleted(displayCompleted);
    if (displayCompleted) {
      clearAiStreamingMarkdownFields(aiEntity);
    }
    updateAiTextEntity(position, aiEntity);
  }

  /**
   * Only the newest text reply is marked; older ones are left as they are.
   */
  private void markLatestAiResponseCompleted(boolean displayCompleted) {
    if (adapter == null || adapter.getItemCount() <= 0) {
      return;
    }
    for (int index = adapter.getItemCount() - 1; index >= 0; index--) {
      AIEntity aiEntity = adapter.getItem(index);
      if (aiEntity == null || aiEntity.getType() != 1) {
        continue;
      }
      aiEntity.setResponseCompleted(displayCompleted);
      aiEntity.setDisplayCompleted(displayCompleted);
      if (displayCompleted) {
        clearAiStreamingMarkdownFields(aiEntity);
      }
      updateAiTextEntity(index, aiEntity);
      return;
    }
  }

  private void syncAiStreamingMarkdownFields(AIEntity resultEntity) {
    // A finished or null item gets its streaming fields cleared instead of being segmented again.
    if (resultEntity == null || resultEntity.isDisplayCompleted()) {
      clearAiStreamingMarkdownFields(resultEntity);
      return;
    }
    AiStreamingMarkdownSegmenter.Result streamingResult =
        AiStreamingMarkdownSegmenter.segment(resultEntity.getContent());
    String committedTableMarkdown = streamingResult.getCommittedTableMarkdown();
    String stableMarkdown = streamingResult.getStableMarkdown();
    String bodyStableMarkdown = stableMarkdown;
    // Strip the committed table from the stable body so it is not rendered twice
    if (!TextUtils.isEmpty(committedTableMarkdown)
        && !TextUtils.isEmpty(bodyStableMarkdown)
        && bodyStableMarkdown.endsWith(committedTableMarkdown)) {
      bodyStableMarkdown = bodyStableMarkdown.substring(
          0,
          bodyStableMarkdown.length() - committedTableMarkdown.length());
    }
    resultEntity.setStreamStableMarkdown(bodyStableMarkdown);
    resultEntity.setStreamCommittedTableMarkdown(committedTableMarkdown);
    resultEntity.setStreamTableDraftRow(streamingResult.getTableDraftRow());
    resultEntity.setStreamTailPlainText(streamingResult.getTailPlainTextWithoutTableDraft());
  }

  private void clearAiStreamingMarkdownFields(AIEntity resultEntity) {
    if (resultEntity == null) {
      return;
    }
    resultEntity.setStreamStableMarkdown("");
    resultEntity.setStreamCommittedTableMarkdown("");
    resultEntity.setStreamTableDraftRow("");
    resultEntity.setStreamTailPlainText("");
  }

  private void scrollToLatestMessage(boolean forceScroll) {
    if (adapter == null || mRvAiList == null || adapter.getItemCount() <= 0) {
      return;
    }
    // Posted to the list, so sizes are measured after the current adapter changes are applied.
    mRvAiList.post(
        () -> {
          if (adapter == null || adapter.getItemCount() <= 0) {
            return;
          }
          int target = adapter.getItemCount() - 1;
          // A forced scroll overrides a paused follow and jumps directly to the last item.
          if (forceScroll) {
            userPausedAutoFollow = false;
            mRvAiList.scrollToPosition(target);
            return;
          }
          if (userPausedAutoFollow) {
            return;
          }
          // E.g., range 3000, extent 1200 and offset 1500 leave 300 px hidden below the viewport.
          int hiddenDistance =
              mRvAiList.computeVerticalScrollRange()
                  - mRvAiList.computeVerticalScrollExtent()
                  - mRvAiList.computeVerticalScrollOffset();
          boolean anchorTable = shouldAnchorLatestStreamingTable(target);
          int followStep =
              AiConversationMotionPolicy.resolveFollowStepPx(
                  hiddenDistance,
                  mRvAiList.getHeight(),
                  anchorTable);
          if (followStep <= 0) {
            return;
          }
          // When anchoring a streaming table, any running scroll is stopped before the new step
          // starts.
          if (anchorTable) {
            mRvAiList.stopScroll();
          }
          mRvAiList.smoothScrollBy(0, followStep);
        });
  }

  /**
   * Anchors only when the policy accepts the latest item and some content is still hidden below.
   */
  private boolean shouldAnchorLatestStreamingTable(int latestPosition) {
    if (adapter == null || latestPosition < 0 || latestPosition >= adapter.getItemCount()) {
      return false;
    }
    return AiConversationMotionPolicy.shouldUseExactTableAnchor(
        adapter.getItem(latestPosition)) && getHiddenBottomDistance() > 0;
  }

  /** Returns true when auto-follow was resumed by reaching the bottom */
  private boolean updateAutoFollowStateByPosition(int scrollDeltaY, boolean scrolledByUser) {
    int hiddenDistance = getHiddenBottomDistance();
    int resumeThreshold = DensyUtil.dp2px(this, AUTO_FOLLOW_RESUME_THRESHOLD_DP);
    boolean changed = false;
    boolean oldPaused = userPausedAutoFollow;
    // Within the resume threshold the pause is cleared, and the method returns true only if it had
    // been paused.
    if (hiddenDistance <= resumeThreshold) {
      userPausedAutoFollow = false;
      changed = oldPaused;
    } else if (scrolledByUser
        && scrollDeltaY < 0
        && hiddenDistance > DensyUtil.dp2px(this, AUTO_FOLLOW_PAUSE_THRESHOLD_DP)) {
      userPausedAutoFollow = true;
    }
    return changed;
  }

  /**
   * Negative differences, e.g. during overscroll, are clamped to 0.
   */
  private int getHiddenBottomDistance() {
    if (mRvAiList == null) {
      return 0;
    }
    return Math.max(
        0,
        mRvAiList.computeVerticalScrollRange()
            - mRvAiList.computeVerticalScrollExtent()
            - mRvAiList.computeVerticalScrollOffset());
  }

  private void showTextWaitingState(int targetPosition) {
    currentRequestImageMode = false;
    beginWaitingState(targetPosition, buildThinkingEntity(0));
  }

  private void showImageWaitingState(int targetPosition, String requestPrompt) {
    currentRequestImageMode = true;
    // content is set so each reminder tick rebuilds the image placeholder with the same prompt.
    content = requestPrompt;
    beginWaitingState(targetPosition, buildImageLoadingEntity(requestPrompt, 0));
  }

  private void beginWaitingState(int targetPosition, AIEntity waitingEntity) {
    if (adapter == null || waitingEntity == null) {
      return;
    }
    thinkingStartTimeMs = System.currentTimeMillis();
    // A voice round forgets its earlier prompt index, so the prompt position is resolved again
    // around the new placeholder.
    if (currentRequestVoiceMode) {
      pendingPromptIndex = -1;
    }
    // An in-range target replaces that item, as in regenerate; any other target appends at the
    // end.
    if (targetPosition >= 0 && targetPosition < adapter.getItemCount()) {
      updateAiEntity(targetPosition, waitingEntity);
      pendingResultIndex = targetPosition;
    } else {
      adapter.addItem(waitingEntity);
      pendingResultIndex = adapter.getItemCount() - 1;
    }
    scrollToLatestMessage(true);
    stopThinkingReminder();
    // Any earlier reminder is removed first, so only one tick chain runs at a time.
    thinkingHandler.postDelayed(thinkingReminderRunnable, THINKING_REMINDER_INTERVAL_MS);
  }

  private void stopThinkingReminder() {
    thinkingHandler.removeCallbacks(thinkingReminderRunnable);
  }

  private void updatePendingWaitingItem() {
    if (pendingResultIndex < 0 || pendingResultIndex >= adapter.getItemCount()) {
      return;
    }
    long elapsedSeconds = getThinkingElapsedSeconds();
    // The placeholder is rebuilt with the new elapsed seconds; e.g., 3.4 s after start it shows 3.
    if (currentRequestImageMode) {
      updateAiEntity(pendingResultIndex, buildImageLoadingEntity(content, elapsedSeconds));
    } else {
      updateAiEntity(pendingResultIndex, buildThinkingEntity(elapsedSeconds));
    }
    scrollToLatestMessage(false);
  }

  private void finalizePendingWaitingItem(String finalMessage) {
    if (pendingResultIndex < 0
        || adapter == null
        || pendingResultIndex >= adapter.getItemCount()) {
      return;
    }
    AIEntity currentEntity = adapter.getItem(pendingResultIndex);
    // Nothing changes if a real reply has already replaced the placeholder.
    if (currentEntity == null || !currentEntity.isWaitingPlaceholder()) {
      return;
    }
    long elapsedSeconds = getThinkingElapsedSeconds();
    if (currentRequestImageMode) {
      updateAiEntity(
          pendingResultIndex,
          buildImageFailedEntity(content, elapsedSeconds, finalMessage));
      scrollToLatestMessage(false);
      return;
    }
    // With no error message, a text round ends with the empty-reply retry string, marked complete
    // so the inputs unlock.
    AIEntity finalEntity =
        new AIEntity(
            "",
            TextUtils.isEmpty(finalMessage)
                ? getString(R.string.app_ai_reply_empty_retry)
                : finalMessage,
            "",
            1);
    finalEntity.setResponseCompleted(true);
    finalEntity.setDisplayCompleted(true);
    updateAiTextEntity(pendingResultIndex, finalEntity);
    scrollToLatestMessage(false);
  }

  private long getThinkingElapsedSeconds() {
    if (thinkingStartTimeMs <= 0) {
      return 0;
    }
    // Integer division rounds down, so 2999 ms shows as 2 seconds.
    return Math.max(0, (System.currentTimeMillis() - thinkingStartTimeMs) / 1000);
  }

  private AIEntity buildThinkingEntity(long elapsedSeconds) {
    AIEntity aiEntity = new AIEntity(
        "",
        getString(R.string.app_ai_thinking_status, elapsedSeconds),
        "",
        1);
    aiEntity.setResponseCompleted(false);
    aiEntity.setDisplayCompleted(false);
    // The placeholder flag keeps this item out of the fallback scan in hasPendingDisplayTask and
    // lets finalizePendingWaitingItem replace it.
    aiEntity.setWaitingPlaceholder(true);
    return aiEntity;
  }

  private AIEntity buildImageLoadingEntity(String requestPrompt, long elapsedSeconds) {
    AIEntity aiEntity = new AIEntity("", "", "", 2);
    aiEntity.setRequestContent(requestPrompt);
    aiEntity.setImageState(AIEntity.IMAGE_STATE_LOADING);
    aiEntity.setStatusText(
        getString(R.string.app_ai_image_generating_status, elapsedSeconds));
    aiEntity.setWaitingPlaceholder(true);
    return aiEntity;
  }

  private AIEntity buildImageFailedEntity(
      String requestPrompt, long elapsedSeconds, String errorMessage) {
    AIEntity aiEntity = new AIEntity("", "", "", 2);
    aiEntity.setRequestContent(requestPrompt);
    aiEntity.setImageState(AIEntity.IMAGE_STATE_FAILED);
    // E.g., the error "timeout" becomes "timeout" on one line with the retry hint below it.
    aiEntity.setStatusText(
        TextUtils.isEmpty(errorMessage)
            ? getString(R.string.app_ai_image_failed_retry, elapsedSeconds)
            : errorMessage + "\n" + getString(R.string.app_ai_image_failed_retry, elapsedSeconds));
    aiEntity.setWaitingPlaceholder(false);
    aiEntity.setImageLoadCompleted(false);
    aiEntity.setImageLoadRetryCount(0);
    aiEntity.setImageLoadToken(0L);
    aiEntity.setImageLoadErrorReason(null);
    return aiEntity;
  }

  private AIEntity buildImageSuccessEntity(String requestPrompt, String imageUrl) {
    // The URL is stored as content, which the preview and download actions read back; the load
    // flags start at not loaded.
    AIEntity aiEntity = new AIEntity("", imageUrl, "", 2);
    aiEntity.setRequestContent(requestPrompt);
    aiEntity.setImageState(AIEntity.IMAGE_STATE_SUCCESS);
    aiEntity.setWaitingPlaceholder(false);
    aiEntity.setImageLoadCompleted(false);
    aiEntity.setImageLoadRetryCount(0);
    aiEntity.setImageLoadToken(0L);
    aiEntity.setImageLoadErrorReason(null);
    return aiEntity;
  }

  private void ensureVoicePromptMessage(String transcriptionText) {
    if (TextUtils.isEmpty(transcriptionText)) {
      return;
    }
    // content follows the transcription, so image placeholders and results carry the spoken
    // prompt.
    content = transcriptionText;
    AIEntity promptEntity = new AIEntity(avatar, transcriptionText, "", 0);
    // An existing prompt item is updated in place rather than duplicated.
    int promptIndex = resolveVoicePromptIndex();
    if (promptIndex >= 0) {
      pendingPromptIndex = promptIndex;
      updateAiEntity(promptIndex, promptEntity);
      return;
    }
    // Insert the prompt right before the pending result
    if (pendingResultIndex >= 0 && pendingResultIndex <= adapter.getItemCount()) {
      adapter.addItem(pendingResultIndex, promptEntity);
      pendingPromptIndex = pendingResultIndex;
      pendingResultIndex++;
      scrollToLatestMessage(true);
      return;
    }
    adapter.addItem(promptEntity);
    pendingPromptIndex = adapter.getItemCount() - 1;
    scrollToLatestMessage(true);
  }

  /**
   * Checks the remembered prompt index, then the item just before the pending result, then the
   * last item when no result is pending; each must be a user item.
   */
  private int resolveVoicePromptIndex() {
    if (adapter == null || adapter.getItemCount() <= 0) {
      return -1;
    }
    if (pendingPromptIndex >= 0
        && pendingPromptIndex < adapter.getItemCount()) {
      AIEntity pendingPrompt = adapter.getItem(pendingPromptIndex);
      if (pendingPrompt != null
          && pendingPrompt.getType() == 0) {
        return pendingPromptIndex;
      }
    }
    int beforePendingResult = pendingResultIndex - 1;
    if (beforePendingResult >= 0
        && beforePendingResult < adapter.getItemCount()) {
      AIEntity beforePendingResultEntity = adapter.getItem(beforePendingResult);
      if (beforePendingResultEntity != null
          && beforePendingResultEntity.getType() == 0) {
        return beforePendingResult;
      }
    }
    int lastIndex = adapter.getItemCount() - 1;
    if (pendingResultIndex < 0 && lastIndex >= 0) {
      AIEntity lastEntity = adapter.getItem(lastIndex);
      if (lastEntity != null && lastEntity.getType() == 0) {
        return lastIndex;
      }
    }
    return -1;
  }

  private boolean shouldSkipVoiceTerminalDuplicate(
      HOWebSocketProcessResult hoWebSocketProcessResult,
      String transcriptionText,
      String translationText) {
    // Only end messages are checked, and an end message from a different task id is never skipped.
    if (hoWebSocketProcessResult == null || !hoWebSocketProcessResult.isEnd) {
      return false;
    }
    if (!TextUtils.isEmpty(hoWebSocketProcessResult.taskId)
        && !TextUtils.equals(hoWebSocketProcessResult.taskId, currentVoiceTaskId)) {
      return false;
    }
    // A text counts as a duplicate if it is empty or equals the recorded one; e.g., an end message
    // repeating both completed texts is skipped.
    boolean promptDuplicate =
        TextUtils.isEmpty(transcriptionText)
            || TextUtils.equals(transcriptionText, finalizedVoicePromptText);
    boolean resultDuplicate =
        TextUtils.isEmpty(translationText)
            || TextUtils.equals(translationText, finalizedVoiceResultText);
    return promptDuplicate && resultDuplicate;
  }

  private void rememberVoiceTaskFinalSnapshot(
      HOWebSocketProcessResult hoWebSocketProcessResult,
      String transcriptionText,
      String translationText) {
    if (hoWebSocketProcessResult == null) {
      return;
    }
    if (!TextUtils.isEmpty(hoWebSocketProcessResult.taskId)) {
      currentVoiceTaskId = hoWebSocketProcessResult.taskId;
    }
    // Each text is recorded only once its own completion test passes and it is non-empty.
    if (isPromptCompleted(hoWebSocketProcessResult)
        && !TextUtils.isEmpty(transcriptionText)) {
      finalizedVoicePromptText = transcriptionText;
    }
    if (isResultCompleted(hoWebSocketProcessResult)
        && !TextUtils.isEmpty(translationText)) {
      finalizedVoiceResultText = translationText;
    }
  }

  private boolean isPromptCompleted(HOWebSocketProcessResult hoWebSocketProcessResult) {
    return hoWebSocketProcessResult != null
        && "rcn".equals(hoWebSocketProcessResult.dataType)
        && hoWebSocketProcessResult.sentenceEnd;
  }

  /**
   * Requires a "trl" or "ai" type or an end flag, and also a sentence or task end; e.g., type "ai"
   * with neither flag is not complete.
   */
  private boolean isResultCompleted(HOWebSocketProcessResult hoWebSocketProcessResult) {
    return hoWebSocketProcessResult != null
        && ("trl".equals(
                hoWebSocketProcessResult.dataType)
            || "ai".equals(
                hoWebSocketProcessResult.dataType)
            || hoWebSocketProcessResult.isEnd)
        && (hoWebSocketProcessResult.sentenceEnd || hoWebSocketProcessResult.isEnd);
  }

  private boolean isResultTerminal(HOWebSocketProcessResult hoWebSocketProcessResult) {
    return hoWebSocketProcessResult != null
        && (hoWebSocketProcessResult.isEnd || hoWebSocketProcessResult.isStopped);
  }

  private void handleImageGenerationUpdate(
      HOWebSocketProcessResult hoWebSocketProcessResult, String prompt, String imageUrl) {
    // In voice rounds the prompt becomes a visible user item; in typed rounds it only updates
    // content.
    if (!TextUtils.isEmpty(prompt) && currentRequestVoiceMode) {
      ensureVoicePromptMessage(prompt);
    } else if (!TextUtils.isEmpty(prompt)) {
      content = prompt;
    }

    // A placeholder is created only when none is pending and the update allows one.
    if (pendingResultIndex < 0
        && shouldCreateImageWaitingPlaceholder(hoWebSocketProcessResult, imageUrl)) {
      showImageWaitingState(adapter.getItemCount(), content);
    }

    // With no URL yet, the update only refreshes the placeholder's elapsed time.
    if (TextUtils.isEmpty(imageUrl)) {
      if (pendingResultIndex >= 0) {
        updatePendingWaitingItem();
      }
      return;
    }

    stopThinkingReminder();
    AIEntity imageEntity = buildImageSuccessEntity(content, imageUrl);
    // The image replaces the pending placeholder, or is appended when none exists.
    if (pendingResultIndex >= 0 && pendingResultIndex < adapter.getItemCount()) {
      updateAiEntity(pendingResultIndex, imageEntity);
      scrollToLatestMessage(false);
      return;
    }
    adapter.addItem(imageEntity);
    scrollToLatestMessage(true);
  }

  private boolean shouldCreateImageWaitingPlaceholder(
      HOWebSocketProcessResult hoWebSocketProcessResult, String imageUrl) {
    if (!TextUtils.isEmpty(imageUrl)) {
      return true;
    }
    // Typed rounds always allow a placeholder; voice rounds wait for the final transcription
    // unless a URL is already present.
    if (!currentRequestVoiceMode) {
      return true;
    }
    return hoWebSocketProcessResult != null
        && "rcn".equals(
            hoWebSocketProcessResult.dataType)
        && hoWebSocketProcessResult.sentenceEnd;
  }
}
