/*
 * Paging request body; note the constructor takes pageSize before pageNumber, both as strings.
 */
package com.pelratec.earphone.model.request;

public class PageRequest {
    private String pageSize;
    private String pageNumber;
    public PageRequest(String pageSize,String pageNumber) {
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
    }

}
