package com.pelratec.earphone.model.response;

/**
 * Text-to-image result: the generated image URL.
 */
public class AIResponse extends ApiResponse<AIResponse.DataBean> {

    /**
     * The data part; read url only after getErrNo() returns 0.
     */
    public static class DataBean {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
