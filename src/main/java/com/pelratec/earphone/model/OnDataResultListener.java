/*
 * Callback for a data request: either a result with code, message and untyped payload, or an error
 * message.
 */
package com.pelratec.earphone.model;

public interface OnDataResultListener {
    void onDataResult(int code, String msg, Object data);
    void onError(String msg);
}
