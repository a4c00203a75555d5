/*
 * Renders a chat list of Message items using three row layouts: sent text, received text and
 * received image. getItemViewType picks a type from isSent and getType, and onCreateViewHolder
 * maps that type to the matching holder, so both methods depend on the same three constants. The
 * avatar URL passed to setAvatarUrl is shared by every sent row, and changing it rebinds the list.
 * Row spacing is added when the base class builds its layout manager.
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
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.shape.view.ShapeImageView;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppAdapter;
import com.pelratec.earphone.base.BaseAdapter;
import com.pelratec.earphone.http.glide.GlideRoundImageView;
import com.pelratec.earphone.model.entity.Message;
import com.pelratec.earphone.utils.DensyUtil;
import com.pelratec.earphone.views.GridSpaceDecoration;
import com.pelratec.earphone.views.TyperTextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessageAdapter extends AppAdapter<Message> {
    /**
     * These values are only compared inside this adapter, so they only need to differ from each
     * other.
     */
    private static final int TYPE_TEXT_SENT = 1;
    private static final int TYPE_TEXT_RECEIVED = 2;
    private static final int TYPE_RECEIVED_IMAGE = 3;
    /**
     * Shared by all sent rows. A null or empty value means no avatar is loaded.
     */
    private String avatarUrl;

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        // Rebinds every row because each visible sent row reads this field when it is bound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        Message message = getItem(position);
        // Sent messages always use the text layout, whatever their getType value.
        if (message.isSent()) {
            return TYPE_TEXT_SENT;
        } else {
            // For received messages only type 1 is text. Any other value, including an unknown
            // one, falls through to the image layout.
            if (message.getType() == 1) {
                return TYPE_TEXT_RECEIVED;
            }
            return TYPE_RECEIVED_IMAGE;
        }
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager generateDefaultLayoutManager(@NonNull Context context) {
        // 14 dp gap between single-column chat rows.
        GridSpaceDecoration decoration = new GridSpaceDecoration(1, DensyUtil.dp2px(context, 14), false);
        getRecyclerView().addItemDecoration(decoration);
        return super.generateDefaultLayoutManager(context);
    }

    public MessageAdapter(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    public BaseAdapter<?>.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_TEXT_SENT) {
            return new VHSend();
        } else if (viewType == TYPE_TEXT_RECEIVED) {
            return new VHReceive();
        } else {
            return new VHImage();
        }
    }

    /**
     * SimpleDateFormat.format takes the long as epoch milliseconds and prints a 24-hour hour and
     * minute in the default time zone. A new formatter is built on each call because
     * SimpleDateFormat instances are not thread-safe to share.
     */
    private String formatTime(long timestamp) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(timestamp);
    }

    /**
     * 用户消息
     */
    private final class VHSend extends BaseAdapter<?>.ViewHolder {
        private ImageView mIvAvatarRight;
        private TyperTextView mTvContentRight;

        public VHSend() {
            super(R.layout.view_item_ai_right);
            mTvContentRight = findViewById(R.id.tv_content_right);
            mIvAvatarRight = findViewById(R.id.iv_avatar_right);
        }

        @Override
        public void onBindView(int position) {
            Message item = getItem(position);
            // Loads the avatar with a corner value of 8, only when a URL has been set.
            if (!TextUtils.isEmpty(avatarUrl)) {
                GlideRoundImageView.imageRoundUrl(getContext(), mIvAvatarRight, avatarUrl, 8);
            }
            mTvContentRight.setText(item.getContent());
        }
    }

    /**
     * AI消息
     */
    private final class VHReceive extends BaseAdapter<?>.ViewHolder {
        private ImageView mIvAvatar;
        private TextView mTvContentLeftMarkdown;
        private TyperTextView mTvContentLeftStreamTail;
        private LinearLayout mLLfunction;
        private ImageView mIvAiPlayer;
        private ImageView mIvAiCopy;
        private ImageView mIvAiRefresh;

        public VHReceive() {
            super(R.layout.view_item_ai_left);
            mIvAvatar = findViewById(R.id.iv_avatar);

            mTvContentLeftMarkdown = findViewById(R.id.tv_content_left_markdown);
            mTvContentLeftStreamTail = findViewById(R.id.tv_content_left_stream_tail);
            mLLfunction = findViewById(R.id.ll_function);
            mIvAiPlayer = findViewById(R.id.iv_ai_player);
            mIvAiCopy = findViewById(R.id.iv_ai_copy);
            mIvAiRefresh = findViewById(R.id.iv_ai_refresh);
        }

        @Override
        public void onBindView(int position) {
            Message item = getItem(position);
            // The markdown view is emptied and hidden on every bind, so a recycled holder shows no
            // text from an earlier message. All content goes to the stream-tail view.
            mTvContentLeftMarkdown.setText("");
            mTvContentLeftMarkdown.setVisibility(View.GONE);
            // Stops whatever the TyperTextView was running for the holder's previous binding
            // before the new text is set.
            mTvContentLeftStreamTail.stop();
            mTvContentLeftStreamTail.setVisibility(View.VISIBLE);
            mTvContentLeftStreamTail.setText(item.getContent());
        }
    }

    /**
     * ai图片
     */
    private final class VHImage extends BaseAdapter<?>.ViewHolder {
        private ImageView mIvAvatarLeft;
        private ImageView mIvImage;
        private ShapeImageView mIvDownload;

        public VHImage() {
            super(R.layout.view_item_ai_image);
            mIvAvatarLeft = findViewById(R.id.iv_avatar_left);
            mIvImage = findViewById(R.id.iv_image);
            mIvDownload = findViewById(R.id.iv_download);
        }

        @Override
        public void onBindView(int position) {
            Message item = getItem(position);
            // The message content is used as the image URL. The corner values passed are 0
            // followed by three 8s.
            GlideRoundImageView.imageRoundUrl(getContext(), mIvImage, item.getContent(), 0, 8, 8, 8);
        }
    }

    public void showFunction() {
    }
}
