package com.pelratec.earphone.model.response;

/**
 * File upload result. No caller reads the data part.
 */
public class FilesResponse extends ApiResponse<Object> {
}
