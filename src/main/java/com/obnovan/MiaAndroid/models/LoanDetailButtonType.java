/*
 * Button kinds for a loan detail screen, each paired with its displayed label.
 */
package com.obnovan.MiaAndroid.models;

public enum LoanDetailButtonType {

    UNKNOWN("未知按钮类型"),
    CANCEL_ON_INIT("取消借款"),
    CANCEL_ON_SENT("取消借款"),
    SEND_TO_FRIEND("发送给好友"),
    SEND_TO_MORE_FRIENDS("发送给更多好友"),
    WITHDRAW("提现"),
    PAY_BACK_ADVANCE("提前还款"),
    PAY_BACK_ON_TIME("还款"),
    PAY_BACK_OVERDUE("立刻还款"),
    HELP("支持一下"),
    HELP_OTHER("支持一下"),
    REMIND_ADVANCE("提前提醒"),
    REMIND_ON_TIME("提醒还款"),
    REMIND_OVERDUE("逾期提醒");

    private String action;
    LoanDetailButtonType(String action) {
        this.action = action;
    }

    /**
     * Matches by label in declaration order, so a label shared by two constants always resolves to
     * the first, e.g. the cancel label gives CANCEL_ON_INIT; unmatched or null text gives UNKNOWN.
     */
    public static LoanDetailButtonType fromAction(String action) {
        for(LoanDetailButtonType buttonType: LoanDetailButtonType.values()) {
            if (buttonType.action.equals(action)) {
                return buttonType;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return action;
    }
}
