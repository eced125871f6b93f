/*
 * Base of every response type here, holding the status block with its numeric code and detail.
 */
package com.obnovan.MiaAndroid.models.response;

public class MiaBaseResponse {

   public MiaResponseStatus status;

}
