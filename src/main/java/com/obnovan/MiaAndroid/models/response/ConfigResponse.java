/*
 * Holds server-supplied settings and limits, with the platform version floor, password length,
 * order amounts, rate, durations and count limits, as one response with an inherited status.
 */
package com.obnovan.MiaAndroid.models.response;

public class ConfigResponse extends MiaBaseResponse {

   public String  platform;

   public String  platformSupportMinVersion;

   public Integer userPasswordLengthMinChars;

   public Integer orderPaybackRemindAheadDefaultDays;

   /**
    * The money limits and the maximum rate are kept as strings, while counts and days use boxed
    * Integer, so any of these can be null when no value was set.
    */
   public String  orderPerFundAmountMinYuan;

   public String  orderRequestAmountMaxYuan;

   public String  orderMaxRate;

   public Integer orderFundRaiseDefaultDays;

   public Integer orderLifetimeMinDays;

   public Integer tokenRefreshIntervalMinMinutes;

   public Integer imageSupportPerOrderMaxCount;

   public Integer orderDescriptionMaxWords;

   public Integer commentContentMaxWords;
}
