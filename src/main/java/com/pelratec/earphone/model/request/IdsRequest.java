/*
 * Request body wrapping an array of ids as given.
 */
package com.pelratec.earphone.model.request;

public class IdsRequest {
    private String[] ids;
    public IdsRequest(String[] ids) {
        this.ids = ids;
    }
}
