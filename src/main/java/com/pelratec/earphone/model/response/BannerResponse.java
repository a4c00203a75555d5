/*
 * The data part is a list of slides, each holding an image URL and a tap target that linkType
 * selects between goodId and link.
 */
package com.pelratec.earphone.model.response;

import java.util.List;

/**
 * Banner slides; linkType 1 opens the product goodId, 2 opens link in a browser.
 */
public class BannerResponse extends ApiResponse<List<BannerResponse.DataBean>> {

    /**
     * One slide; it has getters only, so callers can read a slide but not change it.
     */
    public static class DataBean {
        private String imageUrl;
        private String link;
        private String goodId;
        private int linkType;

        public String getImageUrl() {
            return imageUrl;
        }

        public String getLink() {
            return link;
        }

        public String getGoodId() {
            return goodId;
        }

        public int getLinkType() {
            return linkType;
        }
    }
}
