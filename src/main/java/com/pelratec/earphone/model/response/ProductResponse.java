/*
 * The data part is a page object with a list of products; ListBean declares no fields, so its
 * entries expose nothing.
 */
package com.pelratec.earphone.model.response;

import java.util.List;

/**
 * A page of products.
 */
public class ProductResponse extends ApiResponse<ProductResponse.DataBean> {

    public static class DataBean {
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean {
        }
    }
}
