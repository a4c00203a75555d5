/*
 * Renders a chat list of three row kinds: user messages, AI text replies and AI image replies,
 * with each row's layout chosen from the message's own type. Text rows can be refreshed in part
 * through two payload strings, so streaming updates rebuild only the text views or only the action
 * bar. While a reply streams, the text is split into a stable Markdown part, a finished table and
 * a typed tail, taken from fields cached on the entity or computed from the full content. Image
 * rows tie each Glide load to a tag that joins the URL and a per-item counter, and use that tag to
 * drop late callbacks after a view is reused. A failed or timed-out image load is retried once
 * before the row moves to a failed state and the page listener is told.
 */
package com.pelratec.earphone.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.engine.GlideException;
import com.hjq.shape.view.ShapeImageView;
import com.hjq.shape.view.ShapeTextView;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.http.glide.GlideRoundImageView;
import com.pelratec.earphone.model.entity.AIEntity;
import com.pelratec.earphone.utils.ALog;
import com.pelratec.earphone.utils.AiMarkdownFormatter;
import com.pelratec.earphone.utils.AiStreamingMarkdownSegmenter;
import com.pelratec.earphone.utils.DensyUtil;
import com.pelratec.earphone.utils.LanguageDetector;
import com.pelratec.earphone.views.GridSpaceDecoration;
import com.pelratec.earphone.views.TyperTextView;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLException;

/**
 * AI 聊天消息适配器。
 * <p>
 * 负责三类消息渲染：
 * 1. 用户消息；
 * 2. AI 文本消息；
 * 3. AI 图片消息。
 * <p>
 * 在流式输出场景下，AI 文本消息不会每次都整条重新 bind，
 * 而是通过 payload 定向刷新文本或操作按钮，避免闪烁和复用混乱。
 */
public class AiAdapter extends AppAdapter<AIEntity> {

    /** payload：仅刷新 AI 文本内容。 */
    public static final String PAYLOAD_TEXT = "payload_text";

    /** payload：仅刷新 AI 文本消息的底部操作区。 */
    public static final String PAYLOAD_ACTIONS = "payload_actions";

    /** 用户消息。 */
    private static final int TYPE_SEND = 0;

    /** AI 文本消息。 */
    private static final int TPE_RECEIVE_TEXT = 1;

    /** AI 图片消息。 */
    private static final int TPE_RECEIVE_IMAGE = 2;

    /** 当前会话是否已经结束。 */
    private boolean isAiFinish = false;

    /** 图片加载失败后，把失败回调抛给页面层，让页面决定如何提示和持久化。 */
    private OnImageLoadFailedListener onImageLoadFailedListener;

    public AiAdapter(Context context) {
        super(context);
    }

    /**
     * viewType 直接取消息自身的类型。
     */
    @Override
    public int getItemViewType(int position) {
        // The value returned here is the same number that onCreateViewHolder switches on, so any
        // type other than TYPE_SEND or TPE_RECEIVE_IMAGE falls to the text holder.
        return getItem(position).getType();
    }

    /**
     * 生成默认布局管理器时，额外补充统一的消息间距。
     * <p>
     * 这里使用单列表格分隔，让聊天列表的垂直间距保持一致。
     */
    @Override
    protected RecyclerView.LayoutManager generateDefaultLayoutManager(Context context) {
        // The decoration uses one span with a 14dp gap converted to pixels for this context. It is
        // added to the adapter's RecyclerView before the base class builds the manager.
        GridSpaceDecoration gridSpaceDecoration = new GridSpaceDecoration(1, DensyUtil.dp2px(context, 14), false);
        getRecyclerView().addItemDecoration(gridSpaceDecoration);
        return super.generateDefaultLayoutManager(context);
    }

    @NonNull
    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 builds the right-side user row and type 2 the image row. Every other value,
        // including TPE_RECEIVE_TEXT, builds VHReceive.
        switch (viewType) {
            case TYPE_SEND:
                // 用户消息。
                return new VHSend();
            case TPE_RECEIVE_IMAGE:
                // AI 图片消息。
                return new VHImage();
            default:
                // AI 文本消息。
                return new VHReceive();
        }
    }

    /**
     * 设置会话是否已结束。
     */
    public void setIsAiFinish(Boolean isAiFinish) {
        // The parameter is a boxed Boolean that is unboxed into the primitive field, so a null
        // argument throws NullPointerException.
        this.isAiFinish = isAiFinish;
    }

    /**
     * 注册图片加载失败监听。
     */
    public void setOnImageLoadFailedListener(OnImageLoadFailedListener listener) {
        this.onImageLoadFailedListener = listener;
    }

    /**
     * 文本消息的底部操作区是否应该显示。
     * <p>
     * 规则：
     * 1. 必须是 AI 文本消息；
     * 2. 必须已经打字机展示完成；
     * 这样可以避免流式期间复制到不稳定或未展示完的文本。
     */
    public static boolean shouldShowTextActions(@Nullable AIEntity item) {
        // A null item returns false, so bindActions hides the whole action bar for it. The type is
        // compared with the text constant, so image and user items never qualify even once
        // displayCompleted is set.
        return item != null
                && item.getType() == TPE_RECEIVE_TEXT
                && item.isDisplayCompleted();
    }

    /**
     * 重写带 payload 的绑定逻辑。
     * <p>
     * 这里只处理 AI 文本消息的两类轻量刷新：
     * 1. 文本内容追加刷新；
     * 2. 文本操作区状态刷新。
     * <p>
     * 其余情况直接回退给基类完整 bind。
     */
    @Override
    public void onBindViewHolder(@NonNull BaseAdapter<?>.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a plain notify, so the base class performs the full bind
        // through onBindView.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }

        // Only text holders understand the two payload strings. User and image rows always rebind
        // fully whatever payload they receive.
        if (!(holder instanceof VHReceive)) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }

        // If no item is found, the partial path is skipped and the full bind runs instead.
        AIEntity item = getItem(position);
        if (item == null) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }

        VHReceive vhReceive = (VHReceive) holder;
        // Each payload in the list is handled in order. A known key refreshes only its part, and
        // the first unknown object ends the loop with one full bind. For example, [PAYLOAD_TEXT,
        // PAYLOAD_ACTIONS] runs bindText and then bindActions, while [PAYLOAD_TEXT, "x"] runs
        // bindText and then a full bind.
        for (Object payload : payloads) {
            if (PAYLOAD_TEXT.equals(payload)) {
                // 文本内容有更新，只刷新文本 UI。
                vhReceive.bindText(item);
                continue;
            }

            if (PAYLOAD_ACTIONS.equals(payload)) {
                // 复制按钮 / 提示文案状态有更新，只刷新操作区。
                vhReceive.bindActions(item);
                continue;
            }

            // Payloads that are neither key fall back to the complete bind, and the return stops
            // further payloads from being applied a second time.
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
    }

    /**
     * 用户消息 ViewHolder。
     * <p>
     * 逻辑较固定，仅需要绑定头像和消息内容。
     */
    private final class VHSend extends BaseAdapter<BaseAdapter<?>.ViewHolder>.ViewHolder {

        /** 用户消息气泡。 */
        private TyperTextView mTvContentRight = findViewById(R.id.tv_content_right);

        /** 用户头像。 */
        private ImageView mIvAvatarRight = findViewById(R.id.iv_avatar_right);

        public VHSend() {
            super(R.layout.view_item_ai_right);
        }

        @Override
        public void onBindView(int position) {
            AIEntity item = getItem(position);
            // An empty or null avatar URL falls back to the bundled logo. Both branches pass the
            // same corner value, so both avatar sources get the same rounding.
            if (!TextUtils.isEmpty(item.getAvatarUrl())) {
                // 有远程头像地址时走 Glide 圆角图片加载。
                GlideRoundImageView.imageRoundUrl(getContext(), mIvAvatarRight, item.getAvatarUrl(), 8);
            } else {
                // 本地缺省头像。
                GlideRoundImageView.imageRoundResId(getContext(), mIvAvatarRight, R.mipmap.ic_logo1, 8);
            }
            // User text is set in one call as plain text, with none of the Markdown or streaming
            // handling that the AI text row uses.
            mTvContentRight.setText(item.getContent());
        }
    }

    /**
     * AI 文本消息 ViewHolder。
     * <p>
     * 这是本适配器里最关键的部分：
     * 1. 需要同时支持完整 bind；
     * 2. 需要支持 text / actions 两类 payload 增量刷新；
     * 3. 需要在打字机输出和直接显示两种场景之间正确切换；
     * 4. 每次绑定文本后识别语言，写回 item。
     */
    private final class VHReceive extends BaseAdapter<BaseAdapter<?>.ViewHolder>.ViewHolder {

        /** AI 头像。 */
        private ImageView mIvAvatar = findViewById(R.id.iv_avatar);
        /** 已稳定区域的 Markdown 富文本容器。 */
        private TextView mTvContentLeftMarkdown = findViewById(R.id.tv_content_left_markdown);
        /** 已提交完成的 Markdown table 渲染容器。 */
        private TextView mTvContentLeftTable = findViewById(R.id.tv_content_left_table);
        /** 仅保留增量流式能力的尾部文本。 */
        private TyperTextView mTvContentLeftStreamTail = findViewById(R.id.tv_content_left_stream_tail);

        /** AI 播放 / 播放中。 */
        private ImageView mIvAiPlayer = findViewById(R.id.iv_ai_player);
        /** 底部提示文案。 */
        private ShapeTextView mStvTip = findViewById(R.id.stv_tip);
        /** AI 复制按钮。 */
        private ImageView mIvAiCopy = findViewById(R.id.iv_ai_copy);
        /** AI 重新生成按钮。 */
        private ImageView mIvAiRefresh = findViewById(R.id.iv_ai_refresh);
        /** AI 消息底部功能区容器。 */
        private LinearLayout mLlFunction = findViewById(R.id.ll_function);

        public VHReceive() {
            super(R.layout.view_item_ai_left);
        }

        @Override
        public void onBindView(int position) {
            // A full bind always runs both halves, text first and then actions. This is the same
            // pair the two payload keys trigger one at a time.
            AIEntity item = getItem(position);
            bindText(item);
            bindActions(item);
        }

        /**
         * 绑定文本内容，并做一次语言识别。
         * <p>
         * 文本绑定除了更新 UI，还有一个副作用，
         * 就是给 item 写入 languageCode。
         */
        private void bindText(AIEntity item) {
            bindAiContent(item);
            // Detection runs on the whole content each time the text is bound, including every
            // PAYLOAD_TEXT refresh while streaming. The item's language code therefore follows the
            // latest text.
            item.setLanguageCode(LanguageDetector.detect(item.getContent()));
        }

        /**
         * AI 文本真正的展示分发器。
         * <p>
         * 根据完成态和内容结构，把消息分成三类处理：
         * 1. 完成态：整段文本直接按 Markdown 静态渲染；
         * 2. 流式稳定前缀：Markdown 富文本 + 普通 Markdown table 静态展示；
         * 3. 流式表格 draft / 尾部块：继续走 TyperTextView，维持打字机体验。
         * <p>
         * item 里没有结构化 stream 缓存时，回退到即时计算。
         */
        private void bindAiContent(AIEntity item) {
            // Three views share the reply. The Markdown view holds the stable prose, the table
            // view holds a finished table, and the stream tail holds text still being typed. Each
            // branch below sets all three, so a reused holder keeps nothing from the previous
            // item.
            String content = item.getContent();
            if (TextUtils.isEmpty(content)) {
                // 内容为空时清理所有文本视图。
                clearStreamingContent();
                return;
            }

            // Once display is complete, the cached stream fields are no longer consulted. The full
            // content is rendered once as Markdown, and the table and tail views are hidden.
            if (item.isDisplayCompleted()) {
                // 完成态直接按照 Markdown 文档一次性静态渲染。
                clearTableContent();
                clearStreamTail();
                mTvContentLeftMarkdown.setVisibility(View.VISIBLE);
                AiMarkdownFormatter.setMarkdown(mTvContentLeftMarkdown, content);
                return;
            }

            // StreamingContentParts turns null into "", so the isEmpty checks below only need to
            // separate empty text from real text.
            StreamingContentParts streamingContentParts = resolveStreamingContent(item, content);
            String stableContent = streamingContentParts.stableMarkdown;
            String committedTableContent = streamingContentParts.committedTableMarkdown;
            // The draft row of a table that is still being written and the plain tail are joined,
            // draft first, into the one string shown by the typing view.
            String streamTail = buildStreamTail(streamingContentParts.tableDraftRow, streamingContentParts.tailPlainText);

            // Each of the three views is shown only when its own part is non-empty. A stream that
            // has produced only tail text therefore shows the tail view alone.
            if (TextUtils.isEmpty(stableContent)) {
                clearMarkdownContent();
            } else {
                mTvContentLeftMarkdown.setVisibility(View.VISIBLE);
                AiMarkdownFormatter.setMarkdown(mTvContentLeftMarkdown, stableContent);
            }

            if (TextUtils.isEmpty(committedTableContent)) {
                clearTableContent();
            } else {
                mTvContentLeftTable.setVisibility(View.VISIBLE);
                AiMarkdownFormatter.setMarkdown(mTvContentLeftTable, committedTableContent);
            }

            // 流式尾部仍然走打字机，只有在的确更新时才重新设置文本。
            if (TextUtils.isEmpty(streamTail)) {
                clearStreamTail();
                return;
            }
            mTvContentLeftStreamTail.setVisibility(View.VISIBLE);
            // setText is skipped when the tail has not changed, so repeated text payloads with the
            // same tail do not reset what the typing view is already showing.
            if (!TextUtils.equals(mTvContentLeftStreamTail.getText(), streamTail)) {
                mTvContentLeftStreamTail.setText(streamTail);
            }

        }

        /**
         * 解析当前 item 应该展示的稳定内容与打字机尾部。
         * <p>
         * 优先读取 item 上缓存的结构化字段；
         * 若这些字段全部为空，则即时切分全文。
         */
        private StreamingContentParts resolveStreamingContent(AIEntity item, String content) {
            // All four cached values come from the entity, and the code that fills them is outside
            // this adapter.
            String cachedStableMarkdown = item.getStreamStableMarkdown();
            String cachedCommittedTableMarkdown = item.getStreamCommittedTableMarkdown();
            String cachedTableDraftRow = item.getStreamTableDraftRow();
            String cachedTailPlainText = item.getStreamTailPlainText();

            // The content is split here only when all four cached fields are empty. If any one of
            // them is set, the cached set is used as it stands.
            if (TextUtils.isEmpty(cachedStableMarkdown)
                    && TextUtils.isEmpty(cachedCommittedTableMarkdown)
                    && TextUtils.isEmpty(cachedTableDraftRow)
                    && TextUtils.isEmpty(cachedTailPlainText)) {
                AiStreamingMarkdownSegmenter.Result segmentResult = AiStreamingMarkdownSegmenter.segment(content);
                return new StreamingContentParts(
                        extractStableMarkdown(segmentResult),
                        segmentResult.getCommittedTableMarkdown(),
                        segmentResult.getTableDraftRow(),
                        segmentResult.getTailPlainTextWithoutTableDraft()
                );
            }

            // The cached stable Markdown is passed through unchanged. The trimming of a trailing
            // table done by extractStableMarkdown applies only to parts computed here.
            return new StreamingContentParts(
                    cachedStableMarkdown,
                    cachedCommittedTableMarkdown,
                    cachedTableDraftRow,
                    cachedTailPlainText
            );
        }

        private String extractStableMarkdown(@NonNull AiStreamingMarkdownSegmenter.Result segmentResult) {
            String stableContent = segmentResult.getStableMarkdown();
            String committedTableContent = segmentResult.getCommittedTableMarkdown();
            // If the stable part ends with the committed table, the table is cut from the end so
            // that it is drawn only in the table view. For example, stable "Intro\n|a|b|\n" with
            // table "|a|b|\n" returns "Intro\n". If the stable part does not end with the table,
            // it is returned whole.
            if (!TextUtils.isEmpty(committedTableContent)
                    && !TextUtils.isEmpty(stableContent)
                    && stableContent.endsWith(committedTableContent)) {
                // 稳定正文去掉末尾已提交的表格，表格单独渲染。
                return stableContent.substring(0, stableContent.length() - committedTableContent.length());
            }
            return stableContent;
        }

        private String buildStreamTail(String tableDraftRow, String tailPlainText) {
            // A null or empty part is skipped. If both are empty the result is "", which makes
            // bindAiContent hide the tail view.
            StringBuilder builder = new StringBuilder();
            if (!TextUtils.isEmpty(tableDraftRow)) {
                builder.append(tableDraftRow);
            }
            if (!TextUtils.isEmpty(tailPlainText)) {
                builder.append(tailPlainText);
            }
            return builder.toString();
        }

        /**
         * Used for empty content, so a recycled text row shows nothing from its previous item.
         */
        private void clearStreamingContent() {
            clearMarkdownContent();
            clearTableContent();
            clearStreamTail();
        }

        private void clearMarkdownContent() {
            AiMarkdownFormatter.clear(mTvContentLeftMarkdown);
            mTvContentLeftMarkdown.setVisibility(View.GONE);
        }

        private void clearTableContent() {
            AiMarkdownFormatter.clear(mTvContentLeftTable);
            mTvContentLeftTable.setVisibility(View.GONE);
        }

        private void clearStreamTail() {
            // Typing is stopped before the text is cleared, so output still running from an
            // earlier item does not continue into a hidden or reused view.
            mTvContentLeftStreamTail.stop();
            mTvContentLeftStreamTail.setText("");
            mTvContentLeftStreamTail.setVisibility(View.GONE);
        }

        /**
         * 绑定底部操作区。
         * <p>
         * 当前只有 AI 文本消息才展示：
         * 1. 复制按钮；
         * 2. 播放按钮；
         * 3. 提示文案；
         * 4. 重新生成按钮。
         */
        private void bindActions(AIEntity item) {
            // One decision drives every control here, so the container, tip, player, copy and
            // refresh buttons are always all shown or all hidden together.
            boolean showTextActions = shouldShowTextActions(item);

            int visibility = showTextActions ? View.VISIBLE : View.GONE;
            mLlFunction.setVisibility(visibility);

            mStvTip.setVisibility(showTextActions ? View.VISIBLE : View.GONE);
            mIvAiPlayer.setVisibility(showTextActions ? View.VISIBLE : View.GONE);

            // 复制按钮始终和文本消息保持同样的可见性。
            mIvAiCopy.setVisibility(visibility);

            // The inverted test gives the same result as the other lines, VISIBLE when the actions
            // are shown.
            mIvAiRefresh.setVisibility(!showTextActions ? View.GONE : View.VISIBLE);
        }

        /**
         * 流式内容在 bind 阶段的结构化缓存。
         */
        private final class StreamingContentParts {

            private final String stableMarkdown;

            private final String committedTableMarkdown;

            private final String tableDraftRow;

            private final String tailPlainText;

            /**
             * Nulls from the cache or from the segmenter become "", so callers never need to check
             * for null on these four fields.
             */
            private StreamingContentParts(String stableMarkdown,
                                          String committedTableMarkdown,
                                          String tableDraftRow,
                                          String tailPlainText) {
                this.stableMarkdown = stableMarkdown == null ? "" : stableMarkdown;
                this.committedTableMarkdown = committedTableMarkdown == null ? "" : committedTableMarkdown;
                this.tableDraftRow = tableDraftRow == null ? "" : tableDraftRow;
                this.tailPlainText = tailPlainText == null ? "" : tailPlainText;
            }
        }
    }

    /**
     * AI 图片消息 ViewHolder。
     * <p>
     * 图片消息相比文本消息更复杂，需要额外处理：
     * 1. 图片加载中 / 成功 / 失败三种状态；
     * 2. 图片加载的超时检测；
     * 3. 自动重试；
     * 4. Glide 异步回调与 RecyclerView 复用之间的串线问题。
     * <p>
     * 这里通过两层机制解决串线：
     * 1. `imageView.setTag(requestTag)`；
     * 2. `loadToken + item position` 双重校验。
     */
    private final class VHImage extends BaseAdapter<BaseAdapter<?>.ViewHolder>.ViewHolder {

        /** 图片加载超时时间。 */
        private static final long IMAGE_LOAD_TIMEOUT_MS = 15_000L;

        /** 图片失败后的最大自动重试次数。 */
        private static final int MAX_IMAGE_LOAD_RETRY_COUNT = 1;

        /** AI 头像。 */
        private ImageView mIvAvatarLeft = findViewById(R.id.iv_avatar_left);

        /** 图片主视图。 */
        private ImageView mIvImage = findViewById(R.id.iv_image);

        /** 图片加载失败时展示的占位提示。 */
        private TextView mTvTips = findViewById(R.id.tv_tips);

        /** 图片加载中的半透明覆盖层。 */
        private LinearLayout mLlImageLoadingOverlay = findViewById(R.id.ll_image_loading_overlay);

        /** 加载态文案 TV。 */
        private TextView mTvImageLoading = findViewById(R.id.tv_image_loading);

        /** 图片下载按钮。 */
        private ShapeImageView mIvDownload = findViewById(R.id.iv_download);

        /** 图片重新生成按钮。 */
        private ImageView mIvAiRefresh = findViewById(R.id.iv_ai_refresh);

        public VHImage() {
            super(R.layout.view_item_ai_image);
        }

        @Override
        public void onBindView(int position) {
            AIEntity item = getItem(position);

            // 图片状态 1：占位态，尚未发起图片加载，只展示提示文案。
            if (item.getImageState() == AIEntity.IMAGE_STATE_LOADING) {
                // Clearing the view and its tag makes any Glide callback or timeout still pending
                // for this view fail isCurrentRequest, so none of them can change this placeholder
                // row.
                GlideRoundImageView.clear(getContext(), mIvImage);
                mIvImage.setTag(null);
                mIvImage.setVisibility(View.GONE);
                mTvTips.setVisibility(View.VISIBLE);
                mLlImageLoadingOverlay.setVisibility(View.GONE);
                mTvTips.setText(TextUtils.isEmpty(item.getStatusText())
                        ? getString(R.string.app_ai_image_tips) : item.getStatusText());
                mIvDownload.setVisibility(View.GONE);
                mIvAiRefresh.setVisibility(View.GONE);
                return;
            }

            // For image rows the content field holds the image URL, and that URL is also the first
            // half of every request tag.
            String imageUrl = item.getContent();

            // 图片状态 2：失败态。
            if (item.getImageState() == AIEntity.IMAGE_STATE_FAILED
                    || TextUtils.isEmpty(imageUrl)) {
                // 明确的失败态或空 URL，都直接展示失败提示。
                GlideRoundImageView.clear(getContext(), mIvImage);
                // Clearing the tag here stops a late callback from an older load of this view from
                // overwriting the failed view or starting a new retry.
                mIvImage.setTag(null);
                mIvImage.setVisibility(View.GONE);
                mTvTips.setVisibility(View.VISIBLE);
                mLlImageLoadingOverlay.setVisibility(View.GONE);
                mTvTips.setText(item.getStatusText());
                mIvDownload.setVisibility(View.GONE);
                mIvAiRefresh.setVisibility(View.VISIBLE);
                return;
            }

            // 图片内容存在，走正常图片加载链路。
            if (!item.isImageLoadCompleted()) {
                // 未完成过的图片，先清一次旧图，避免复用视图时闪现历史内容。
                GlideRoundImageView.clear(getContext(), mIvImage);
            }
            // The loading overlay and the download button are opposites. While a load is pending
            // the overlay shows and download is hidden, and after success the reverse.
            mIvImage.setVisibility(View.VISIBLE);
            mTvTips.setVisibility(View.GONE);
            mLlImageLoadingOverlay.setVisibility(item.isImageLoadCompleted() ? View.GONE : View.VISIBLE);
            mTvImageLoading.setText(R.string.app_ai_image_loading);
            mIvDownload.setVisibility(item.isImageLoadCompleted() ? View.VISIBLE : View.GONE);
            mIvAiRefresh.setVisibility(View.GONE);

            if (item.isImageLoadCompleted()) {
                // 复用视图重新绑定已成功加载的旧图片时，需要同步补回 requestTag，避免使用上轮请求状态作为判断依据。
                mIvImage.setTag(buildRequestTag(imageUrl, item.getImageLoadToken()));
                // This call passes no listener, so redrawing a completed image starts no timer and
                // does not change the token, retry count or state.
                GlideRoundImageView.imageRoundUrl(getContext(), mIvImage, imageUrl, 0, 8, 8, 8);
                return;
            }

            // Only an image that has not finished loading reaches here. Each such bind starts a
            // new request with a newer token, which makes callbacks from earlier requests stale.
            loadImage(position, item, imageUrl);
        }

        /**
         * 发起一次图片加载。
         * <p>
         * 每次进入前都会：
         * 1. 递增 loadToken；
         * 2. 给 imageView 绑定当前 requestTag；
         * 3. 启动超时定时器；
         * 4. 调 Glide 异步加载。
         */
        private void loadImage(int position, AIEntity item, String imageUrl) {
            // The token is stored on the item, not on the holder, so it keeps counting across
            // rebinds and view reuse. For example, with a stored token of 2 this request uses 3
            // and the tag "img.png#3".
            long loadToken = item.getImageLoadToken() + 1L;
            item.setImageLoadToken(loadToken);
            String requestTag = buildRequestTag(imageUrl, loadToken);
            mIvImage.setTag(requestTag);
            // The timer is started before the Glide call, so even a load that never calls back
            // ends in the timeout path after fifteen seconds.
            scheduleImageLoadTimeout(position, item, imageUrl, requestTag);

            // The two callbacks capture requestTag, item and position from this call. They must
            // check that they are still current before touching views that may now belong to
            // another item.
            GlideRoundImageView.imageRoundUrl(getContext(), mIvImage, imageUrl, 0, 8, 8, 8,
                    new GlideRoundImageView.ImageLoadListener() {
                        @Override
                        public void onLoadSuccess() {
                            // The isImageLoadCompleted check also drops a second success for an
                            // item that has already been marked as loaded.
                            if (!isCurrentRequest(requestTag) || item.isImageLoadCompleted()) {
                                // 若视图已经复用、请求已过期，直接忽略成功回调。
                                return;
                            }
                            // The position is looked up again because rows may have moved while
                            // the load was running. The value is used only to stop when the item
                            // has left the list.
                            int currentPosition = resolveCurrentPosition(item, position);
                            if (currentPosition < 0) {
                                // item 已不在列表中，不再刷新 UI。
                                return;
                            }
                            // Marking the item as completed makes the next bind take the
                            // cached-redraw branch. It also makes the pending timeout skip the
                            // item, and resets the retry budget for later loads.
                            item.setImageLoadCompleted(true);
                            item.setImageLoadRetryCount(0);
                            item.setImageLoadErrorReason(null);
                            item.setStatusText(null);

                            // Views are updated directly here instead of through a notify, which
                            // is why the stale-request guard above is needed first.
                            mLlImageLoadingOverlay.setVisibility(View.GONE);
                            mIvDownload.setVisibility(View.VISIBLE);
                            mIvAiRefresh.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Exception error) {
                            // Unlike the success path, a failure is not dropped for a completed
                            // item. Only a tag that no longer matches stops it.
                            if (!isCurrentRequest(requestTag)) {
                                // 过期请求的失败回调直接忽略。
                                return;
                            }
                            int currentPosition = resolveCurrentPosition(item, position);
                            if (currentPosition < 0) {
                                return;
                            }
                            // Errors from Glide are first turned into a short reason with timeout
                            // set to false. The resolved position, not the captured one, is passed
                            // on for setItem and the listener.
                            handleImageLoadFailure(currentPosition, item, imageUrl, sanitizeErrorMessage(error, false), false);
                        }
                    });
        }

        /**
         * 到时后仍未加载成功，就认为当前图片请求超时。
         * <p>
         * 超时后会尝试触发一次自动重试，
         * 如果已经达到最大重试次数，就进入最终失败态。
         */
        private void scheduleImageLoadTimeout(int position, AIEntity item, String imageUrl, String requestTag) {
            // The timer is not cancelled on success or on rebind. It stays harmless because the
            // image tag and the item's token move on with each new request, placeholder and
            // failed binds clear the tag, and a completed item is skipped.
            mIvImage.postDelayed(() -> {
                // Three guards must all pass. The view must still carry this tag, the item must
                // not be complete, and the item's current token must still build this tag. The
                // third guard catches a newer request for the same item started from another
                // holder.
                if (!isCurrentRequest(requestTag) || item.isImageLoadCompleted()
                        || !TextUtils.equals(requestTag, buildRequestTag(imageUrl, item.getImageLoadToken()))) {
                    // 请求已经被新请求覆盖，或者图片已经加载完成，直接结束定时器逻辑。
                    return;
                }
                // When the item is no longer in the data, the timeout does nothing.
                int currentPosition = resolveCurrentPosition(item, position);
                if (currentPosition < 0) {
                    return;
                }
                // The timeout reason string is passed in, and with timeout set to true it is
                // replaced by the same string again in handleImageLoadFailure.
                handleImageLoadFailure(currentPosition, item, imageUrl, getString(R.string.app_ai_image_load_timeout_reason), true);
            }, IMAGE_LOAD_TIMEOUT_MS);
        }

        /**
         * 处理图片加载失败。
         * <p>
         * 失败逻辑分两步：
         * 1. 若还没达到最大重试次数，则记录失败原因并自动重试；
         * 2. 若已经达到最大重试次数，则把 item 置为最终失败态并抛给页面层。
         * <p>
         * 注意：
         * 这里不会直接改 loadToken，
         * 而是通过重新进入 loadImage 自动生成新的 requestTag。
         */
        private void handleImageLoadFailure(int position, AIEntity item, String imageUrl, String errorMessage, boolean timeout) {
            // The message is sanitized a second time. With timeout set to true it always becomes
            // the timeout reason. Otherwise newlines become spaces and the text is cut to 80
            // characters.
            String finalErrorMessage = sanitizeErrorMessage(errorMessage, timeout);
            item.setImageLoadErrorReason(finalErrorMessage);

            // With a limit of 1, the first failure (count 0) retries and raises the count to 1,
            // and the second failure goes to the final state. Each item therefore gets at most two
            // load attempts until a success resets the count.
            if (item.getImageLoadRetryCount() < MAX_IMAGE_LOAD_RETRY_COUNT) {
                // 还没到最大重试次数，先做自动重试。
                item.setImageLoadRetryCount(item.getImageLoadRetryCount() + 1);
                // The retry reuses this holder's image view. loadImage raises the token and moves
                // the tag on, so callbacks and timers from the failed attempt become stale.
                item.setImageLoadCompleted(false);
                ALog.w("AiAdapter", "ai image load retry, url=" + imageUrl
                        + ", retry=" + item.getImageLoadRetryCount()
                        + ", timeout=" + timeout
                        + ", error=" + finalErrorMessage);
                GlideRoundImageView.clear(getContext(), mIvImage);
                // The retry starts a new timer and keeps the resolved position as its fallback
                // position.
                loadImage(position, item, imageUrl);
                return;
            }

            // 达到最大重试次数后，进入最终失败态（图片状态 2），让页面决定是否持久化并提示用户。
            ALog.e("AiAdapter", "ai image load failed, url=" + imageUrl
                    + ", timeout=" + timeout
                    + ", error=" + finalErrorMessage);
            // Setting the failed state makes the next bind show the tip text and the refresh
            // button instead of trying the URL again.
            item.setImageState(AIEntity.IMAGE_STATE_FAILED);
            item.setImageLoadCompleted(false);
            item.setStatusText(buildImageLoadFailedText(finalErrorMessage));
            // The changed item is handed back through setItem at its resolved position, and the
            // listener is called after that with the same position.
            setItem(position, item);

            // The listener is optional. Without one, the failed state lives only on the in-memory
            // item.
            if (onImageLoadFailedListener != null) {
                onImageLoadFailedListener.onImageLoadFailed(position, item, finalErrorMessage);
            }
        }

        /**
         * A null or empty reason gives the generic retry text. Otherwise the reason is formatted
         * into the string that names a cause.
         */
        private String buildImageLoadFailedText(@Nullable String errorMessage) {
            if (TextUtils.isEmpty(errorMessage)) {
                return getString(R.string.app_ai_image_load_failed_retry);
            }
            return getString(R.string.app_ai_image_load_failed_with_reason_retry, errorMessage);
        }

        /**
         * Returns null for an empty message, which buildImageLoadFailedText turns into the generic
         * text. For example, "Not\nfound " becomes "Not found".
         */
        private String sanitizeErrorMessage(@Nullable String errorMessage, boolean timeout) {
            if (timeout) {
                return getString(R.string.app_ai_image_load_timeout_reason);
            }
            if (TextUtils.isEmpty(errorMessage)) {
                return null;
            }
            String normalized = errorMessage.replace('\n', ' ').trim();
            // Only the first 80 characters are kept, so a 120-character message is stored and
            // shown as its first 80.
            if (normalized.length() > 80) {
                return normalized.substring(0, 80);
            }
            return normalized;
        }

        /**
         * Turns a load exception into a short reason. Known network, TLS, missing-file and HTTP
         * causes map to fixed string resources. Any other cause falls back to its own message,
         * cleaned by the string overload.
         */
        private String sanitizeErrorMessage(@Nullable Exception error, boolean timeout) {
            if (timeout) {
                return getString(R.string.app_ai_image_load_timeout_reason);
            }
            // A null error, or a Glide wrapper with no root causes left to unwrap, is checked by
            // type against itself.
            Throwable unwrapError = unwrapError(error);
            if (unwrapError == null) {
                return null;
            }
            // Failures to resolve the host, failures to connect and socket timeouts all share one
            // network reason.
            if (unwrapError instanceof UnknownHostException
                    || unwrapError instanceof ConnectException
                    || unwrapError instanceof SocketTimeoutException) {
                return getString(R.string.app_ai_image_load_reason_network);
            }
            if (unwrapError instanceof SSLException) {
                return getString(R.string.app_ai_image_load_reason_ssl);
            }
            if (unwrapError instanceof FileNotFoundException) {
                return getString(R.string.app_ai_image_load_reason_not_found);
            }
            // Glide's HttpException carries the HTTP status of the failed fetch, and the checks
            // below map it to reasons.
            if (unwrapError instanceof HttpException) {
                int statusCode = ((HttpException) unwrapError).getStatusCode();
                // Statuses are matched in order. 401 or 403 means forbidden, 404 or 410 means not
                // found, any code from 500 up means server error, and anything else, such as 429,
                // means unavailable.
                if (statusCode == 401 || statusCode == 403) {
                    return getString(R.string.app_ai_image_load_reason_forbidden);
                }
                if (statusCode == 404 || statusCode == 410) {
                    return getString(R.string.app_ai_image_load_reason_not_found);
                }
                if (statusCode >= 500) {
                    return getString(R.string.app_ai_image_load_reason_server);
                }
                return getString(R.string.app_ai_image_load_reason_unavailable);
            }
            // Unrecognized exceptions show their own message with timeout set to false. A null
            // message gives null, which leads to the generic failure text.
            return sanitizeErrorMessage(unwrapError.getMessage(), false);
        }

        private Throwable unwrapError(@Nullable Throwable error) {
            if (error == null) {
                return null;
            }
            // Only the first root cause is used. Glide can report several, and a GlideException
            // with an empty list is returned as it is.
            if (error instanceof GlideException && !((GlideException) error).getRootCauses().isEmpty()) {
                return ((GlideException) error).getRootCauses().get(0);
            }
            return error;
        }

        /**
         * 判断当前回调是否仍然属于 imageView 最新绑定的请求。
         */
        private boolean isCurrentRequest(String requestTag) {
            // A null tag, or one that is not a string, counts as not current. The placeholder and
            // failed branches clear the tag for this reason.
            Object currentTag = mIvImage.getTag();
            return currentTag instanceof String && TextUtils.equals((String) currentTag, requestTag);
        }

        /**
         * The token is what tells requests for the same URL apart. "img.png#3" and "img.png#4" are
         * different requests even though the image is the same.
         */
        private String buildRequestTag(String imageUrl, long loadToken) {
            return imageUrl + "#" + loadToken;
        }

        private int resolveCurrentPosition(AIEntity item, int fallbackPosition) {
            // A null data list counts as item missing, so callers skip all UI and state work.
            if (getData() == null) {
                return -1;
            }
            // indexOf compares with the entity's equals. The fallback below instead uses an
            // identity check at the captured position.
            int currentPosition = getData().indexOf(item);
            if (currentPosition >= 0) {
                return currentPosition;
            }
            // The captured position is used only if it is still in range and holds this exact
            // object. Otherwise -1 tells the caller to drop the callback.
            if (fallbackPosition >= 0 && fallbackPosition < getData().size() && getItem(fallbackPosition) == item) {
                return fallbackPosition;
            }
            return -1;
        }
    }

    /**
     * 图片加载最终失败后的页面回调。
     * <p>
     * 适配器只负责识别失败并回传，
     * 至于是否持久化状态、弹什么提示，都由页面 / VM 层决定。
     */
    public interface OnImageLoadFailedListener {

        /**
         * Called once per final failure, after the item has been set to the failed state with its
         * status text and written back. The position is the one resolved at failure time, and
         * errorMessage may be null when no reason could be found.
         */
        void onImageLoadFailed(int position, @NonNull AIEntity item, @Nullable String errorMessage);

    }
}
