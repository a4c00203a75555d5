/*
 * Holds the errNo code and errMsg text of a server reply, bound by Gson names.
 */
package com.pelratec.earphone.http;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseResponse {
  @Expose
  @SerializedName("errNo")
  public Integer responseCode;

  @Expose
  @SerializedName("errMsg")
  public String responseError;
}
