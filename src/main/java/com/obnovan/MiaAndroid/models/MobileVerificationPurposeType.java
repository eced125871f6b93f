/*
 * Purposes for which a mobile verification code is requested, each with a one-letter code and a
 * description returned by toString.
 */
package com.obnovan.MiaAndroid.models;

public enum MobileVerificationPurposeType {
    REGISTER("R", "注册"),
    RESET_PASSWORD("P", "修改密码"),
    BANK_ACCOUNT("B", "银行卡"),
    PAY("Y", "支付"),
    WITHDRAW("W", "取款");

    public String charCode;
    public String description;

    MobileVerificationPurposeType(String charCode, String description) {
        this.charCode = charCode;
        this.description = description;
    }

    /**
     * Returns null, not a default, when no code matches, so callers must handle null.
     */
    public static MobileVerificationPurposeType fromCharCode(String charCode) {
        for(MobileVerificationPurposeType t: MobileVerificationPurposeType.values()) {
            if (t.charCode.equals(charCode)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return description + "";
    }
}
