/*
 * Request body carrying area code, phone, email and a code; fields are private with no getters.
 */
package com.pelratec.earphone.model.request;

public class BindRequest {
    private String areaCode;
    private String phone;
    private String email;
    private String code;

    public BindRequest(String areaCode,String phone, String email,String code) {
        this.areaCode = areaCode;
        this.phone = phone;
        this.email = email;
        this.code = code;
    }

}
