package com.pelratec.earphone.model.response;

/**
 * The envelope with a typed data part, read as code (errNo) and msg (errMsg).
 */
public class CommonResponse<T> extends ApiResponse<T> {
    /**
     * Same value as getErrNo(), so a missing code reads as -1 here too.
     */
    public int getCode() {
        return getErrNo();
    }

    public String getMsg() {
        return getErrMsg();
    }
}
