/*
 * Response to a request for a verification SMS, echoing the mobile number.
 */
package com.obnovan.MiaAndroid.models.response;

public class MobileSendVerificationResponse extends MiaBaseResponse {

   public String mobileNumber;

   /**
    * Reads status.code and status.detail, so status must be set before calling or this throws
    * NullPointerException.
    */
   @Override
   public String toString() {
      return "MobileSendVerificationResponse{" +
            "code=" + status.code +
            ", details=" + status.detail +
            ", mobileNumber='" + mobileNumber + '\'' +
            '}';
   }
}
