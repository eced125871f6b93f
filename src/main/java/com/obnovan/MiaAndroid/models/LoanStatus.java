/*
 * Loan lifecycle states keyed by one-letter server codes, each with a description; several states
 * share the same description.
 */
package com.obnovan.MiaAndroid.models;

public enum LoanStatus {
    UNKNOWN("U", "未知状态"),
    INITIATED("I", "借款请求已创建"),
    SENT("S", "借款请求已发送"),
    FUNDED("F", "借款已到账，等待提现"),
    PARTIALLY_FUNDED("T", "投资人已部分付款"),
    WITHDRAWN("W", "借款已提现"),
    PARTIALLY_PAYBACK("P", "借款人已部分还款"),
    PAYBACKED("Y", "还款中"),
    CLOSED("C", "借款人已还款"),
    OVERDUE("O", "逾期未还款"),
    LOCKED("L", "锁定中"),
    INVALID("E", "已失效"),
    REFUNDED("R", "已退款"),
    REFUNDING("N", "退款中"),
    WITHDRAWING("H", "提现中"),
    WITHDRAWING_PAYOUTING("D", "提现中"),
    CLOSE_PAYOUTING("A", "还款中"),
    EXPIRED("X", "订单发送后过期");

    public String charCode;
    public String description;
    LoanStatus(String charCode, String description) {
        this.charCode = charCode;
        this.description = description;
    }
    /**
     * Returns UNKNOWN for an unmatched or null code. The enum does not override toString, so
     * printing a status gives its constant name, not the description.
     */
    public static LoanStatus fromCharCode(String charCode) {
        for(LoanStatus s : LoanStatus.values()) {
            if (s.charCode.equals(charCode)) {
                return s;
            }
        }
        return UNKNOWN;
    }
}
