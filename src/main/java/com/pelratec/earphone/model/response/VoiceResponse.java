package com.pelratec.earphone.model.response;

/**
 * Voice translation result. No caller reads the data part.
 */
public class VoiceResponse extends ApiResponse<Object> {
}
