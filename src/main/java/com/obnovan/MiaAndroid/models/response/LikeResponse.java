/*
 * Carries one like on an order: who made it, and when.
 */
package com.obnovan.MiaAndroid.models.response;

public class LikeResponse extends MiaBaseResponse {

   public Long   likeId;

   public String orderId;

   public Long   userId;

   public String userName;

   public Long   createTime;

}
