/*
 * Describes one order with its borrower, amounts, rate, status, dates, images and social counts,
 * and nests three types. FundEvent lists each lender's funding, PaybackEvent each repayment, and
 * OrderStats the principal and interest totals. Money and rate are strings, and times are Long.
 * toString renders the whole order, nested lists included, as JSON.
 */
package com.obnovan.MiaAndroid.models.response;

import com.google.gson.Gson;
import com.obnovan.MiaAndroid.models.ImageMeta;

import java.io.Serializable;
import java.util.List;

public class OrderResponse extends MiaBaseResponse {

   public String          orderId;

   public Long            borrowerId;

   public String          borrowerName;

   public String          borrowerMaskedIdentityNumber;

   public String          borrowerMobile;

   public String          description;

   public String          orderRelationType;

   public String          paybackMethod;

   public String          rate;

   public String          orderStatus;

   public String          paymentStatus;

   /**
    * The amounts are strings and not numbers, so any arithmetic first needs parsing.
    */
   public String          requestAmount;

   public String          fundAmount;

   public Long            paybackTime;

   public Long            fundEndTime;

   public Long            paymentSessionId;

   public Long            withdrawTime;

   /**
    * These lists have no initializer, so they stay null until set, unlike the list fields in the
    * List responses.
    */
   public List<ImageMeta> imageMetas;

   public List<FundEvent> fundEvents;

   public Long            updateTime;

   public Long            createTime;

   /**
    * These are primitive ints, so a missing count reads as 0 and not null.
    */
   public int             likeCount;

   public int             commentCount;

   public Long            contractId;

   public String          iouVersion;

   public OrderStats      orderStats;

   public Boolean         isLikedByCaller;

   public List<PaybackEvent> paybackEvents;

   /**
    * Serializes this object, with its nested events and stats, through a new Gson instance on each
    * call.
    */
   @Override
   public String toString() {
      return new Gson().toJson(this);
   }

   /**
    * One lender's contribution to the order; it is Serializable, while the other two nested types
    * are not.
    */
   public static class FundEvent implements Serializable {

      public Long   eventId;

      public Long   lenderId;

      public String lenderName;

      public String lenderMaskedIdentityNumber;

      public String lenderMobile;

      public Long   eventTime;

      public String amount;

      public Long   accountId;
   }

   /**
    * One repayment to a lender on this order, with its amount kept as a string.
    */
   public static class PaybackEvent {

      public Long   lenderId;
      public Long   eventId;
      public Long   eventTime;
      public String amount;
      public Long   accountId;
   }

   /**
    * Principal and interest figures for the order at the current time, on the due date, still
    * remaining on the due date, and at the end, all kept as strings.
    */
   public static class OrderStats {

      public String principal;

      public String currentPrincipalAndInterest;

      public String dueDateTotalPrincipalAndInterest;

      public String dueDateRemainingPrincipalAndInterest;

      public String finalPrincipalAndInterest;
   }

}
