/*
 * Shows one product passed in the launching Intent under the extra "data": a banner of its main
 * images, its title and description, and its content page in a BrowserProductView. The go button
 * hides while the content scrolls and shows again one second after the finger lifts. Pressing it
 * opens a bottom dialog of the product's purchase channels, and picking a channel opens that
 * channel's link.
 */
package com.pelratec.earphone.ui.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.hjq.shape.view.ShapeButton;
import com.hjq.shape.view.ShapeImageView;
import com.pelratec.earphone.R;
import com.pelratec.earphone.app.AppActivity;
import com.pelratec.earphone.model.response.CategoryProductResponse;
import com.pelratec.earphone.ui.adapter.ImageBannerAdapter;
import com.pelratec.earphone.ui.dialog.DialogBottomFindProductSelect;
import com.pelratec.earphone.utils.CommonUtil;
import com.pelratec.earphone.views.BrowserProductView;
import com.youth.banner.Banner;

import java.util.List;

/**
 * 发现商品详情界面
 * */
public class FindProductDetailsActivity extends AppActivity implements View.OnTouchListener {
    private ShapeImageView mIvBack;
    private NestedScrollView mNslContent;
    private Banner mBanner;
    private TextView mTvProductName;
    private TextView mTvProductDesc;
    private BrowserProductView mWebProduct;
    private ShapeButton mBtnGo;
    /**
     * Filled from the product in initData and read by the go dialog, both for its rows and for the
     * link at the picked position.
     */
    private List<CategoryProductResponse.DataBean.ListBean.ChannelBean> channelList;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_find_product_details;
    }


    @Override
    protected void initView() {
        mIvBack = findViewById(R.id.iv_back);
        mNslContent = findViewById(R.id.nsl_content);
        mBanner = findViewById(R.id.banner);
        mTvProductName = findViewById(R.id.tv_product_name);
        mTvProductDesc = findViewById(R.id.tv_product_desc);
        mWebProduct = findViewById(R.id.web_product);
        mBtnGo = findViewById(R.id.btn_go);

        setOnClickListener(mIvBack, mBtnGo);

        // Ties the web view to this activity's lifecycle.
        mWebProduct.setLifecycleOwner(this);

        mNslContent.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The sign shows the direction, but only the size is checked. For example, scrollY
                // going from 100 to 115 gives -15 and hides the button, while 100 to 105 leaves it
                // visible.
                float yDelta = oldScrollY - scrollY;

                if (Math.abs(yDelta) > 10) {
                    mBtnGo.setVisibility(View.GONE);
                }
            }
        });
        // This touch listener runs alongside scrolling and only watches for the finger lifting.
        mNslContent.setOnTouchListener(this);


    }

    private float y = 0.0f;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // On each lift, the button is shown again after 1000 ms, whatever the scroll state is at
        // that time.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBtnGo.setVisibility(View.VISIBLE);
                }
            }, 1000);
        }
        // Returning false leaves the event unconsumed, so the scroll view still scrolls.
        return false;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == mIvBack) {
            finish();
        }

        if (view == mBtnGo) {
            new DialogBottomFindProductSelect.Builder(this).setData(channelList).setOnGoListener(new DialogBottomFindProductSelect.OnGoListener() {
                @Override
                public void onGo(int position) {

                    // position is the index picked in the dialog and points into the same
                    // channelList that was given to setData.
                    String link = channelList.get(position).getLink();
                    // 跳转购买
                    CommonUtil.openUrl(getActivity(), link, false);
                }
            }).show();
        }
    }

    @Override
    protected void initData() {
        // Needs the launching Intent to carry the product as a Serializable under "data".
        CategoryProductResponse.DataBean.ListBean product = (CategoryProductResponse.DataBean.ListBean) getIntent().getSerializableExtra("data");

        List<String> mainImages = product.getMainImages();
        // 初始化Banner
        ImageBannerAdapter bannerAdapter = new ImageBannerAdapter(mainImages);
        mBanner.setAdapter(bannerAdapter);
        // Starts the banner on the first image without animation.
        mBanner.setCurrentItem(0, false);
        // Lets the banner follow this activity's lifecycle.
        mBanner.addBannerLifecycleObserver(this);

        mTvProductName.setText(product.getTitle());
        mTvProductDesc.setText(product.getDes());

        mWebProduct.setBrowserViewClient(new BrowserProductView.BrowserViewClient());
        mWebProduct.loadUrl(product.getContentUrl());

        channelList = product.getChannel();


    }
}
