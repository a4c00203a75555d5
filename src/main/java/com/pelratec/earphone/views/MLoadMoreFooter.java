/*
 * Footer for a SmartRefreshLayout list that shows one line of text for the load-more state. The
 * refresh layout drives it through onStateChanged while the user drags or loads, through onFinish
 * when a load ends, and through setNoMoreData when the list is exhausted. The four setters change
 * the string resources used for loading, success, failure and no-more-data, and each change shows
 * at the next callback that uses it. The pull and release prompts are fixed resources.
 */
package com.pelratec.earphone.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelratec.earphone.R;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smart.refresh.layout.simple.SimpleComponent;

/**
 * 自定义上拉加载框
 */
public class MLoadMoreFooter extends SimpleComponent implements RefreshFooter {

    /**
     * These hold string resource IDs, not text, which is why mTitleText.setText receives them
     * directly.
     */
    private int loadingText  = R.string.common_loading_more;
    private int loadFinishText = R.string.common_loading_finish;
    private int loadFailedText = R.string.common_loading_fail;
    private int noMoreText = R.string.common_no_more_data;
    private TextView mTitleText;

    public MLoadMoreFooter(Context context) {
        this(context,null);
    }

    public MLoadMoreFooter(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // The layout is inflated into this view itself. It must contain footer_text, because every
        // callback writes to mTitleText.
        View.inflate(context, R.layout.view_m_load_more_footer, this);
        mTitleText = findViewById(R.id.footer_text);
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {

    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        if (success) {
            mTitleText.setText(loadFinishText);
        } else {
            mTitleText.setText(loadFailedText);
        }
        return 500; // 延迟500毫秒之后再弹回
    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        // States not listed here, such as None or LoadFinish, leave the current text alone, so the
        // finish or no-more text set elsewhere stays on screen.
        switch (newState) {
            case PullUpToLoad:
                mTitleText.setText(R.string.common_refresh_loading_more);
                break;
            case Loading:
            // LoadReleased shares the loading text, so that text appears as soon as the finger
            // lifts, before Loading is reached.
            case LoadReleased:
                mTitleText.setText(loadingText);
                break;
            case ReleaseToLoad:
                mTitleText.setText(R.string.common_release_and_load);
                break;
        }

    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        // Passing false leaves the no-more text in place until the next listed state change
        // rewrites it.
        if (noMoreData) {
            mTitleText.setText(noMoreText);
        }
        // Returning true tells the refresh layout that this footer handles the no-more-data state
        // itself.
        return true;
    }


    public void setLoadingText(int loadingText) {
        this.loadingText = loadingText;
    }

    public void setLoadFinishText(int loadFinishText) {
        this.loadFinishText = loadFinishText;
    }

    public void setLoadFailedText(int loadFailedText) {
        this.loadFailedText = loadFailedText;
    }

    public void setNoMoreText(int noMoreText) {
        this.noMoreText = noMoreText;
    }
}
