/*
 * Fetches catalog data from the server: banners, category lists with their products, product lists
 * and product details. Four fetch methods post a successful payload into a matching public
 * MutableLiveData field, which observers read, and then report the code, message and response to
 * an optional OnDataResultListener. getProductDetailByModel fills no LiveData and reports only to
 * its listener. Each call shares apiService with CommonRepository and runs through
 * NetworkApi.applySchedulers with a BaseObserver.
 */
package com.pelratec.earphone.model.repository;

import androidx.lifecycle.MutableLiveData;

import com.pelratec.earphone.http.BaseObserver;
import com.pelratec.earphone.http.NetworkApi;
import com.pelratec.earphone.model.OnDataResultListener;
import com.pelratec.earphone.model.response.BannerResponse;
import com.pelratec.earphone.model.response.CategoryProductResponse;
import com.pelratec.earphone.model.response.CommonResponse;
import com.pelratec.earphone.model.response.ProductCategoryResponse;
import com.pelratec.earphone.model.response.ProductResponse;
import com.pelratec.earphone.utils.ALog;

import java.util.List;

/**
 * 产品仓库
 */
public class ProductRepository extends CommonRepository {
    /**
     * Each LiveData field holds the latest successful result of one fetch; it stays unset until
     * the first success, and a failed or nonzero-code call leaves the previous value in place.
     */
    public MutableLiveData<List<BannerResponse.DataBean>> bannerListMutableLiveData = new MutableLiveData<>();
    public MutableLiveData<List<CategoryProductResponse.DataBean>> categoryProductListMutableLiveData = new MutableLiveData<>();
    public MutableLiveData<List<ProductCategoryResponse.DataBean>> categoryListMutableLiveData = new MutableLiveData<>();
    public MutableLiveData<CategoryProductResponse.DataBean.ListBean> productDetailMutableLiveData = new MutableLiveData<>();
    public MutableLiveData<List<ProductResponse.DataBean.ListBean>> productListMutableLiveData = new MutableLiveData<>();

    /**
     * 获取产品banner列表
     */
    public void getProductBanner(OnDataResultListener listener){
        // Success is judged by errNo, and the banner list in the response data is published as is.
        apiService.getBannerList().compose(NetworkApi.applySchedulers(new BaseObserver<BannerResponse>() {
            @Override
            public void onSuccess(BannerResponse bannerResponse) {
                if(bannerResponse.getErrNo() == 0){
                    // postValue may be called from any thread and delivers the value to observers
                    // on the main thread.
                    bannerListMutableLiveData.postValue(bannerResponse.getData());
                }
                // The LiveData is updated before this check, so it is filled even when no listener
                // is passed.
                if(listener == null) return;
                listener.onDataResult(bannerResponse.getErrNo(),bannerResponse.getErrMsg(),bannerResponse);
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("getProductBanner Error: " + e.toString());
                if(listener == null) return;
                listener.onError(e.toString());
            }
        }));
    }

    /**
     * 获取产品分类下产品和分类信息
     */
    public void getProductCategoryAll(OnDataResultListener listener){
        apiService.getCategoryProductALL().compose(NetworkApi.applySchedulers(new BaseObserver<CategoryProductResponse>() {
            @Override
            public void onSuccess(CategoryProductResponse categoryProductResponse) {
                if(categoryProductResponse.getErrNo() == 0){
                    // The whole category-with-products list is published, and the listener still
                    // receives the full response.
                    categoryProductListMutableLiveData.postValue(categoryProductResponse.getData());
                }
                if(listener == null) return;
                listener.onDataResult(categoryProductResponse.getErrNo(),categoryProductResponse.getErrMsg(), categoryProductResponse);
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("getProductDetailByModel Error: " + e.toString());
                if(listener == null) return;
                listener.onError(e.toString());
            }
        }));
    }

    /**
     * 获取产品分类列表
     */
    public void getProductCategory(OnDataResultListener listener){
        apiService.getProductCategory().compose(NetworkApi.applySchedulers(new BaseObserver<ProductCategoryResponse>() {
            @Override
            public void onSuccess(ProductCategoryResponse productCategoryResponse) {
                if(productCategoryResponse.getErrNo() == 0){
                    // Publishes only the category list; products for a category come from
                    // getProductList.
                    categoryListMutableLiveData.postValue(productCategoryResponse.getData());
                }
                if(listener == null) return;
                listener.onDataResult(productCategoryResponse.getErrNo(), productCategoryResponse.getErrMsg(), productCategoryResponse);
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("getProductDetailByModel Error: " + e.toString());
                if(listener == null) return;
                listener.onError(e.toString());
            }
        }));
    }

    /**
     * 获取产品列表信息
     */
    public void getProductList(String categoryId,OnDataResultListener listener){
        // The two fixed strings "10" and "1" are passed as they stand together with the
        // categoryId, and only getData().getList() is published, so other fields of the data are
        // not kept in the LiveData.
        apiService.getProductList("10","1",categoryId).compose(NetworkApi.applySchedulers(new BaseObserver<ProductResponse>() {
            @Override
            public void onSuccess(ProductResponse productResponse) {
                if(productResponse.getErrNo() == 0){
                    productListMutableLiveData.postValue(productResponse.getData().getList());
                }
                if(listener == null) return;
                listener.onDataResult(productResponse.getErrNo(), productResponse.getErrMsg(), productResponse);
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("getProductDetailByModel Error: " + e.toString());
                if(listener == null) return;
                listener.onError(e.toString());
            }
        }));
    }

    /**
     * 获取产品信息
     */
    public void getProductDetail(String id,OnDataResultListener listener){
        // This detail call is wrapped in CommonResponse, so success is judged by getCode rather
        // than errNo.
        apiService.getProductDetail(id).compose(NetworkApi.applySchedulers(new BaseObserver<CommonResponse<CategoryProductResponse.DataBean.ListBean>>() {
            @Override
            public void onSuccess(CommonResponse<CategoryProductResponse.DataBean.ListBean> beanCommonResponse) {
                if(beanCommonResponse.getCode() == 0){
                    // Replaces the single detail value, so observers see only the most recently
                    // loaded product.
                    productDetailMutableLiveData.postValue(beanCommonResponse.getData());
                }

                if(listener == null) return;
                listener.onDataResult(beanCommonResponse.getCode(),beanCommonResponse.getMsg(),beanCommonResponse);
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("getProductDetailByModel Error: " + e.toString());
                if(listener == null) return;
                listener.onError(e.toString());
            }
        }));
    }

    /**
     * 根据型号获取产品信息
     */
    public void getProductDetailByModel(String modelCode,OnDataResultListener listener){
        // No LiveData is filled here, so when listener is null the result is discarded after the
        // request completes.
        apiService.getProductDetailByModel(modelCode).compose(NetworkApi.applySchedulers(new BaseObserver<CommonResponse<ProductResponse.DataBean.ListBean>>() {
            @Override
            public void onSuccess(CommonResponse<ProductResponse.DataBean.ListBean> commonResponse) {
                if(listener == null) return;
                listener.onDataResult(commonResponse.getCode(),commonResponse.getMsg(),commonResponse);
            }

            @Override
            public void onFailure(Throwable e) {
                ALog.e("getProductDetailByModel Error: " + e.toString());
                if(listener == null) return;
                listener.onError(e.toString());
            }
        }));
    }
}
