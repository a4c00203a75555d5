/*
 * The data part is a list of DataBean, which declares no fields to read.
 */
package com.pelratec.earphone.model.response;

import java.util.List;

/**
 * The product category dictionary.
 */
public class ProductCategoryResponse extends ApiResponse<List<ProductCategoryResponse.DataBean>> {

    public static class DataBean {
    }
}
