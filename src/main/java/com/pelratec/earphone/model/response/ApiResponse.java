package com.pelratec.earphone.model.response;

import com.pelratec.earphone.http.BaseResponse;

/**
 * The server envelope {"errNo", "errMsg", "data"}; errNo 0 is success, a missing errNo reads as -1.
 */
public class ApiResponse<T> extends BaseResponse {
    private T data;

    /**
     * A missing code maps to -1, so a reply without errNo never counts as success (0).
     */
    public int getErrNo() {
        return responseCode == null ? -1 : responseCode;
    }

    public void setErrNo(int errNo) {
        responseCode = errNo;
    }

    public String getErrMsg() {
        return responseError;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
