/*
 * The caller's relation to a loan, decoded from a one-letter server code, with a display
 * description returned by toString.
 */
package com.obnovan.MiaAndroid.models;

import com.obnovan.MiaAndroid.infrastructure.Logger;

public enum LoanRelationType {
    UNKNOWN("U", "未知关系"),
    NOT_LOGIN("N", "未登录"),
    BORROWER("B", "我的借款"),
    LENDER("L", "我的投资"),
    FRIEND_SEND_TO_ME("F", "来自朋友"),
    FRIEND_NOT_SEND_TO_ME("S", "朋友的未发送给我的"),
    OTHER("O", "其他路人");


    private String charCode;
    private String description;

    LoanRelationType(String charCode, String description) {
        this.charCode = charCode;
        this.description = description;
    }

    /**
     * Linear search over the codes; an unmatched or null code is logged as an error and mapped to
     * UNKNOWN rather than null.
     */
    public static LoanRelationType fromCharCode(String charCode) {
        for(LoanRelationType r: LoanRelationType.values()) {
            if (r.charCode.equals(charCode)) {
                return r;
            }
        }
        Logger.getLogger().e("未知的借贷关系: " + charCode);
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return description;
    }
}
