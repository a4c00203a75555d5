package com.pelratec.earphone.model.response;

/**
 * Latest firmware or APK. No caller reads the data part.
 */
public class OTAResponse extends ApiResponse<Object> {
}
