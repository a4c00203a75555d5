/*
 * Holds the data part of a sign-in reply, a token and a user record, as the payload type of
 * ApiResponse. Most fields have neither a constructor nor a setter, so only field-level
 * deserialization fills them, and callers read them through the getters.
 */
package com.pelratec.earphone.model.response;

/**
 * Sign-in result: token and user; phone and email come encrypted.
 */
public class UserInfoResponse extends ApiResponse<UserInfoResponse.DataBean> {

    public static class DataBean {
        private String token;
        private UserBean user;

        public String getToken() {
            return token;
        }

        public UserBean getUser() {
            return user;
        }

        public static class UserBean {
            private String id;
            private String avatar;
            private String nickName;
            private String phone;
            private String email;
            private String areaCode;

            public String getId() {
                return id;
            }

            public String getAvatar() {
                return avatar;
            }

            public String getNickName() {
                return nickName;
            }

            public String getPhone() {
                return phone;
            }

            /**
             * Phone and email are the only user fields with setters, so they are the only ones a
             * caller can replace on the parsed object.
             */
            public void setPhone(String phone) {
                this.phone = phone;
            }

            public String getEmail() {
                return email;
            }

            public void setEmail(String email) {
                this.email = email;
            }

            public String getAreaCode() {
                return areaCode;
            }
        }
    }
}
