package com.pelratec.earphone.model.request;

/**
 * Asks for a verification code for an (encrypted) phone number or email.
 */
public class SendCodeRequest {
    private String areaCode;
    private String account;

    /**
     * The caller passes account already encrypted; nothing here encodes it.
     */
    public SendCodeRequest(String areaCode, String account) {
        this.areaCode = areaCode;
        this.account = account;
    }
}
