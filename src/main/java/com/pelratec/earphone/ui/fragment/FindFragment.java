/*
 * Shows the discovery tab: a banner carousel and a categorised product list, both filled from
 * shared LiveData on the product repository, plus two rows that open the music and wallpaper-card
 * screens. initData attaches the observers first and then fires the banner and category requests,
 * whose results arrive through those observers. Banner clicks branch on link type: type 1 requests
 * a product detail that comes back through the detail LiveData and opens the detail screen, and
 * type 2 opens the link URL. Taps in the product list open the detail screen directly through
 * onProductItem.
 */
package com.pelratec.earphone.ui.fragment;

import android.content.Intent;
import android.view.View;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.pelratec.earphone.R;
import com.pelratec.earphone.app.TitleBarFragment;
import com.pelratec.earphone.model.repository.CommonRepository;
import com.pelratec.earphone.model.response.BannerResponse;
import com.pelratec.earphone.model.response.CategoryProductResponse;
import com.pelratec.earphone.ui.activity.FindMusicActivity;
import com.pelratec.earphone.ui.activity.FindProductDetailsActivity;
import com.pelratec.earphone.ui.activity.FindWallpaperCardsActivity;
import com.pelratec.earphone.ui.activity.MainActivity;
import com.pelratec.earphone.ui.adapter.FindLabelAdapter;
import com.pelratec.earphone.ui.adapter.ImageBannerAdapter;
import com.pelratec.earphone.utils.CommonUtil;
import com.pelratec.widget.layout.SettingBar;
import com.youth.banner.Banner;
import com.youth.banner.indicator.RoundLinesIndicator;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnProductItemListener so that product taps in the list come back through
 * onProductItem.
 */
public class FindFragment extends TitleBarFragment<MainActivity> implements FindLabelAdapter.OnProductItemListener {

    private Banner mBanner;
    private RecyclerView mRvProductList;
    private ImageBannerAdapter adapter;
    private FindLabelAdapter findLabelAdapter;
    private SettingBar mSbFindMusic, mSbFindCards;

    public static FindFragment newInstance() {
        return new FindFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_find;
    }

    @Override
    protected void initView() {
        mBanner = findViewById(R.id.banner);
        mRvProductList = findViewById(R.id.rv_product_list);
        mSbFindMusic = findViewById(R.id.sb_find_music);
        mSbFindCards = findViewById(R.id.sb_find_cards);
        setOnClickListener(mSbFindMusic, mSbFindCards);

        findLabelAdapter = new FindLabelAdapter(getAttachActivity(), this);
        mRvProductList.setAdapter(findLabelAdapter);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == mSbFindMusic) {
            toClass(FindMusicActivity.class);
        }
        if (v == mSbFindCards) {
            Intent intent = new Intent(getAttachActivity(), FindWallpaperCardsActivity.class);
            // Opens the wallpaper cards screen with the fixed value 1 under the "type" key.
            intent.putExtra("type", 1);
            startActivity(intent);
        }
    }

    @Override
    protected void initData() {
        // Each banner update builds a fresh URL list and a new adapter; the bean list is kept for
        // looking up clicks by position.
        CommonRepository.mProductRepository.bannerListMutableLiveData.observe(this, new Observer<List<BannerResponse.DataBean>>() {
            @Override
            public void onChanged(List<BannerResponse.DataBean> dataBeans) {
                List<String> list = new ArrayList<>();
                // URLs are added in the beans' order, so a carousel position indexes both lists
                // alike.
                for (int i = 0; i < dataBeans.size(); i++) {
                    list.add(dataBeans.get(i).getImageUrl());
                }

                initAdapter(dataBeans, list);
            }
        });
        CommonRepository.mProductRepository.categoryProductListMutableLiveData.observe(this, new Observer<List<CategoryProductResponse.DataBean>>() {
            @Override
            public void onChanged(List<CategoryProductResponse.DataBean> dataBeans) {
                findLabelAdapter.setData(dataBeans);
            }
        });
        // A product detail arrives after a banner click with link type 1 and opens the detail
        // screen. Since the LiveData is shared, a value already held when observing starts is
        // skipped.
        final CategoryProductResponse.DataBean.ListBean heldDetail = CommonRepository.mProductRepository.productDetailMutableLiveData.getValue();
        // The skip check compares identity, so any later value, even one equal in content to the
        // held one, opens the screen.
        CommonRepository.mProductRepository.productDetailMutableLiveData.observe(this, new Observer<CategoryProductResponse.DataBean.ListBean>() {
            @Override
            public void onChanged(CategoryProductResponse.DataBean.ListBean listBean) {
                if (listBean == heldDetail) {
                    return;
                }
                Intent intent = new Intent(getAttachActivity(), FindProductDetailsActivity.class);
                intent.putExtra("data", listBean);
                startActivity(intent);
            }
        });
        // Requests go out only after the observers are attached, so their results are caught.
        CommonRepository.mProductRepository.getProductBanner(this);
        CommonRepository.mProductRepository.getProductCategoryAll(this);
    }

    /**
     * Replaces the carousel adapter on every call, resets the carousel to the first page without
     * animation and attaches the indicator.
     */
    private void initAdapter(List<BannerResponse.DataBean> dataBeans, List<String> data) {
        adapter = new ImageBannerAdapter(data);
        mBanner.setAdapter(adapter);

        // 其他配置
        mBanner.setCurrentItem(0, false); // 设置初始位置
        mBanner.addBannerLifecycleObserver(this); // 添加生命周期管理
        mBanner.setIndicator(new RoundLinesIndicator(getAttachActivity()));

        // 点击事件
        mBanner.setOnBannerListener(new OnBannerListener<String>() {
            @Override
            public void OnBannerClick(String content, int position) {
                // Uses the position to look up the full bean; the click only supplies the image
                // URL.
                BannerResponse.DataBean dataBean = dataBeans.get(position);
                String link = dataBean.getLink();
                String goodId = dataBean.getGoodId();
                int linkType = dataBean.getLinkType();

                // Link types other than 1 and 2 do nothing when tapped.
                if (linkType == 1) {
                    CommonRepository.mProductRepository.getProductDetail(goodId, FindFragment.this);
                }
                if (linkType == 2) {
                    CommonUtil.openUrl(getAttachActivity(), link, false);
                }
            }
        });
    }

    @Override
    public void onProductItem(CategoryProductResponse.DataBean.ListBean bean) {
        Intent intent = new Intent(getAttachActivity(), FindProductDetailsActivity.class);
        intent.putExtra("data", bean);
        startActivity(intent);
    }
}
