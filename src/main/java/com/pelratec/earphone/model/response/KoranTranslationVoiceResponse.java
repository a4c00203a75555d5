/*
 * The data part is one page: total is an int read apart from list, so it need not equal the list's
 * size; each entry is an audio item with an id, a name, a URL and a duration.
 */
package com.pelratec.earphone.model.response;

import java.util.List;

/**
 * A page of Koran, translation or music audio; duration is in seconds.
 */
public class KoranTranslationVoiceResponse extends ApiResponse<KoranTranslationVoiceResponse.DataBean> {

    public static class DataBean {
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
            private String name;
            private String url;
            /**
             * Whole seconds as an int; for example 95 means 1 minute 35 seconds.
             */
            private int duration;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getUrl() {
                return url;
            }

            public int getDuration() {
                return duration;
            }
        }
    }
}
