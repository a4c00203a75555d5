package com.pelratec.earphone.model.request;

/**
 * Sign-in body; account and password arrive already encrypted.
 */
public class LoginRequest {
    private String areaCode;
    private String account;
    private String password;

    /**
     * Callers pass account and password already encrypted; nothing here encodes them.
     */
    public LoginRequest(String areaCode, String account, String password) {
        this.areaCode = areaCode;
        this.account = account;
        this.password = password;
    }
}
