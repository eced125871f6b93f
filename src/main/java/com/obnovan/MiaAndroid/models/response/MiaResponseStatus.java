/*
 * Status block of a response: a numeric code, which MiaResponseCode.fromInt can resolve, a detail
 * text, and the server time.
 */
package com.obnovan.MiaAndroid.models.response;

public class MiaResponseStatus {

   public int    code;

   public String detail;

   public Long   serverResponseTime;
}
