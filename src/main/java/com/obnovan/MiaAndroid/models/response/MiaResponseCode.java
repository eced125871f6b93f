/*
 * Maps the numeric codes a response status carries to named outcomes with short Chinese texts,
 * grouped by thousands: 0 is success, 1000s are general errors, 2000s mobile, 3000s user, 4000s
 * SMS sending, 5000s order, 6000s secure API, 7000s database and 8000s bank. fromInt turns a raw
 * int, such as MiaResponseStatus.code, into a constant.
 */
package com.obnovan.MiaAndroid.models.response;

import com.obnovan.MiaAndroid.infrastructure.Logger;

public enum MiaResponseCode {

   UNKNOWN(-1,
         "未知"),

   COMMON_SUCCESS(0,
         "成功"),

   /**
    * Marks where the exception codes begin rather than any single failure.
    */
   COMMON_OBNOVAN_EXCEPTION_START(1000,
              "异常起始代码"),
   COMMON_SERVER_ERROR(1001,
         "系统异常"),
   COMMON_ILLEGAL_PARAM(1002,
         "参数异常"),

   // Mobile related error codes.
   MOBILE_DOES_NOT_EXIST(2001,
         "手机号码不存在"),
   MOBILE_INVALID_VERIFICATION_CODE(2002,
         "验证码错误"),
   MOBILE_ALREADY_EXIST(2003,
         "手机号码已存在"),
   MOBILE_UNKNOWN_VERIFICATION_PURPOSE(2004,
         "手机短信验证目的未知"),

   // User related error codes.
   USER_INVALID_PASSWORD(3001,
         "用户密码无效"),
   USER_DOES_NOT_EXIST(3002,
         "用户不存在"),
   USER_BIND_MULTIPLE_CARDS(3003,
         "用户同时绑定多张卡"),
   USER_IDENTITY_UNVERIFIED(3004,
         "用户身份尚未通过实名验证"),

   // Verification code provider error codes.
   SEND_VERIFICATION_CODE_HTTP_ERROR(4001,
         "发送验证短信HTTP请求出错"),
   SEND_VERIFICATION_CODE_MALFORMED_URL(4002,
         "发送验证短信URL有误"),

   // Order related errors.
   ORDER_DOES_NOT_EXIST(5001,
         "订单不存在"),
   ORDER_STATUS_UPDATE_DB_ERROR(5002,
         "订单状态更新遇到数据库错误"),
   ORDER_UNEXPECTED_STATUS(5003,
         "订单状态异常"),
   ORDER_LENDER_UPDATE_WITH_WRONG_STATUS(5004,
         "订单投资人更新时订单状态异常"),
   ORDER_EXCEED_AMOUNT(5005,
         "超过应还款总额"),
   ORDER_INVALID_TRANSITION(5006,
         "订单状态变化异常"),
   ORDER_LOCKED_FROM_UPDATE(5007,
         "订单状态被锁定"),

   // Secure api related errors.
   SECURE_API_INVALID_HTTP_REQUEST(6001,
         "安全验证遇到无效的HTTP请求"),
   SECURE_API_UNAUTHORIZED_USER(6002,
         "用户无权访问"),

   // DB related errors.
   DB_TRANSACTION_COMMON_SERVER_ERROR(7001,
         "数据库Transaction失败"),

   // Bank related error codes.
   BANK_ACCOUNT_DOES_NOT_EXIST(8001,
         "银行账户不存在"),

   /**
    * This semicolon closes the constant list; the trailing comma before it is legal, so a new
    * constant can be added without editing the previous entry.
    */
   ;

   /**
    * fromInt compares against this field, so each constant needs its own value for a lookup to
    * find it; every code listed is different.
    */
   public int    code;
   public String text;

   private MiaResponseCode(int code,
         String text) {
      this.code = code;
      this.text = text;
   }

   /**
    * Walks values() in declared order and returns the first constant whose code equals the
    * argument. A code with no match is logged as an error and becomes UNKNOWN, so fromInt(9999)
    * logs and returns UNKNOWN, while fromInt(-1) also returns UNKNOWN, by a direct match and
    * without logging.
    */
   public static MiaResponseCode fromInt(int responseCode) {
      for (MiaResponseCode code : MiaResponseCode.values()) {
         if (code.code == responseCode) {
            return code;
         }
      }
      Logger.getLogger().e("Unknown response code: " + responseCode);
      return MiaResponseCode.UNKNOWN;
   }

}
