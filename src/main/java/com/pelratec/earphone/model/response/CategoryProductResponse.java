/*
 * The data part nests three levels: a list of categories, each category's products in its list,
 * and each product's purchase channels in channel.
 */
package com.pelratec.earphone.model.response;

import java.io.Serializable;
import java.util.List;

/**
 * Product categories, each with its products and their purchase channels.
 */
public class CategoryProductResponse extends ApiResponse<List<CategoryProductResponse.DataBean>> {

    /**
     * One category: label is its heading and list holds its products.
     */
    public static class DataBean {
        private String label;
        private List<ListBean> list;

        public String getLabel() {
            return label;
        }

        public List<ListBean> getList() {
            return list;
        }

        /**
         * A product; it is Serializable, as is ChannelBean, so a product can be serialized
         * together with its channel list in one step.
         */
        public static class ListBean implements Serializable {
            private String icon;
            private String title;
            private String des;
            /**
             * One string per main image, kept in the order the server sends them.
             */
            private List<String> mainImages;
            private String contentUrl;
            private List<ChannelBean> channel;

            public String getIcon() {
                return icon;
            }

            public String getTitle() {
                return title;
            }

            public String getDes() {
                return des;
            }

            public List<String> getMainImages() {
                return mainImages;
            }

            public String getContentUrl() {
                return contentUrl;
            }

            public List<ChannelBean> getChannel() {
                return channel;
            }

            /**
             * A purchase channel: the icon to show and the link it leads to.
             */
            public static class ChannelBean implements Serializable {
                private String icon;
                private String link;

                public String getIcon() {
                    return icon;
                }

                public String getLink() {
                    return link;
                }
            }
        }
    }
}
