/*
 * Holds a user profile, with masked identity data, personal details and repayment history as
 * counts and totals, plus a birthday flag.
 */
package com.obnovan.MiaAndroid.models.response;

public class ProfileResponse extends MiaBaseResponse {

   public Long    profileId;

   public Long    userId;

   public String  userName;

   public String  maskedMobileNumber;

   public String  maskedIdentityNumber;

   public String  relationshipStatus;

   public String  occupation;

   public String  highestDegree;

   public String  school;

   public String  workExperience;

   /**
    * registerTime is a string, while createTime and updateTime further down are Long values, so
    * they cannot be compared directly.
    */
   public String  registerTime;

   public String  currentDueTimes;

   public String  currentDueTotal;

   public String  overdueDueTimes;

   public String  overdueDueTotal;

   public String  overallTimes;

   public String  overallTotal;

   public String  overdueTimes;

   public String  overdueTotal;

   public String  onTimeTimes;

   public String  onTimeTotal;

   public Boolean isBirthdaySet;

   public String  birthday;

   public Long    createTime;

   public Long    updateTime;
}
