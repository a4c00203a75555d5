package com.pelratec.earphone.model.request;

/**
 * Body of register and change-password; account and password arrive already encrypted.
 */
public class RegisterRequest {
    private String areaCode;
    private String account;
    private String code;
    private String password;

    /**
     * All four fields are set only here and have no getters; the object exists to be sent.
     */
    public RegisterRequest(String areaCode, String account, String code, String password) {
        this.areaCode = areaCode;
        this.account = account;
        this.code = code;
        this.password = password;
    }
}
