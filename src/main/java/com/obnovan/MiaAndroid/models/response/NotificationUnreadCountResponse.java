/*
 * Carries the number of unread notifications; the count is a primitive, so an absent value reads
 * as 0.
 */
package com.obnovan.MiaAndroid.models.response;

import com.google.gson.Gson;

public class NotificationUnreadCountResponse extends MiaBaseResponse {

   public int unreadCount;

   @Override
   public String toString() {
      return new Gson().toJson(this);
   }
}
