/*
 * Carries the signed-in user's token, mobile, name, verification state and masked identity number.
 */
package com.obnovan.MiaAndroid.models.response;

import com.google.gson.Gson;

public class UserResponse extends MiaBaseResponse {

   public String userToken;

   public String mobileNumber;

   public String userName;

   public String userVerification;

   public String maskedIdentityNumber;

   public Long   userId;

   /**
    * Returns this response as JSON, using a new Gson each call; the output includes the userToken.
    */
   @Override
   public String toString() {
      return new Gson().toJson(this);
   }
}
