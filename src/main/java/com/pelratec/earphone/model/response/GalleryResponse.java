package com.pelratec.earphone.model.response;

/**
 * A page of the AI gallery. No caller reads the data part.
 */
public class GalleryResponse extends ApiResponse<Object> {
}
