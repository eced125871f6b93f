/*
 * One notification for a user, tied to an order, with its read flag.
 */
package com.obnovan.MiaAndroid.models.response;

import com.google.gson.Gson;

public class NotificationResponse extends MiaBaseResponse {

   public Long    notificationId;

   public Long    userId;

   public String  orderId;

   public String  content;

   public Boolean isRead;

   public Long    createTime;

   /**
    * Builds a fresh Gson on each call and returns the JSON of all fields, including the inherited
    * status.
    */
   @Override
   public String toString() {
      return new Gson().toJson(this);
   }
}
