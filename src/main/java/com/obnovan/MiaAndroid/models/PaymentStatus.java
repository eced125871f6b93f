/*
 * Maps single-letter payment status codes to enum constants, each with a Chinese description;
 * fromCharCode turns a code back into its constant.
 */
package com.obnovan.MiaAndroid.models;

public enum PaymentStatus {
    UNKNOWN("U", "未知状态"),
    INITIATING("I", "支付初始化中"),
    REQUEST_MIA_SMS("A", "支付要求米啊发送短信验证码"),
    REQUEST_YEEPAY_SMS("E", "支付要求易宝发送短信验证码"),

    READY_TO_PAY("R", "支付短信验证码已发送"),
    PAYING("P", "支付中"),
    PAID("D", "已验证并支付"),

    SUCCEED("S", "支付成功"),
    FAILED("F", "支付失败");

    public String charCode;
    public String description;

    private PaymentStatus(final String charCode, final String description) {
        this.charCode = charCode;
        this.description = description;
    }

    public static PaymentStatus fromCharCode(final String charCode) {
        for (PaymentStatus value : PaymentStatus.values()) {
            if (value.charCode.equals(charCode)) {
                return value;
            }
        }
        // Any code that is not listed, including null, falls through to UNKNOWN rather than null;
        // for example "X" gives UNKNOWN.
        return UNKNOWN;
    }
}
