/*
 * The data part is one page of entries, each an id and an image URL; the same shape serves both
 * wallpapers and cards.
 */
package com.pelratec.earphone.model.response;

import java.util.List;

/**
 * A page of wallpapers or cards.
 */
public class WallpaperCardResponse extends ApiResponse<WallpaperCardResponse.DataBean> {

    public static class DataBean {
        /**
         * Read apart from list, so it need not match the list's size.
         */
        private int total;
        private List<ListBean> list;

        public int getTotal() {
            return total;
        }

        public List<ListBean> getList() {
            return list;
        }

        public static class ListBean {
            private String id;
            private String url;

            public String getId() {
                return id;
            }

            public String getUrl() {
                return url;
            }
        }
    }
}
