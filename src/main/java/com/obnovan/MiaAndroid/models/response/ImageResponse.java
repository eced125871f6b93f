/*
 * Response that returns one image token together with the inherited status.
 */
package com.obnovan.MiaAndroid.models.response;

public class ImageResponse extends MiaBaseResponse {

   public String token;

}
