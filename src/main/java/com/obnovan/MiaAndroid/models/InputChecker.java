/*
 * Validates the text of EditText fields against rules chosen by each item's input type and reports
 * the first failure as an error toast. Callers chain addCheckItem to queue InputCheckItem entries,
 * then call allItemsAreValid with a Context. Items are checked in the order added, and checking
 * stops at the first invalid one, so its message is the only one shown; length and amount limits
 * come from Configuration.
 */
package com.obnovan.MiaAndroid.models;

import android.content.Context;
import android.widget.EditText;

import com.obnovan.MiaAndroid.infrastructure.Configuration;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.utilities.UnicodeGBK2Alpha;

import java.util.ArrayList;

public class InputChecker {

    /**
     * Items in the order they were added; duplicates are kept and checked again.
     */
    private ArrayList<InputCheckItem> checkItems = new ArrayList<>();

    /**
     * Appends and returns this instance so calls can be chained before allItemsAreValid.
     */
    public InputChecker addCheckItem(InputCheckItem checkItem) {
        checkItems.add(checkItem);
        return this;
    }

    /**
     * Returns true when every item passes, including when no items were added, since ret starts
     * true and the loop body never runs. On failure it shows one error toast through MiaCommon and
     * returns false.
     */
    public boolean allItemsAreValid(Context context) {
        boolean ret = true;
        String toastContent = "";
        for (InputCheckItem checkItem : checkItems) {

            // A missing view throws instead of showing a toast; the message names the item's type.
            if (checkItem.view == null) {
                throw new RuntimeException("Input view is null! type=" + checkItem.inputType);
            }
            // The cast throws ClassCastException if the view is not an EditText. The text is used
            // as typed, with no trimming, so surrounding spaces count toward lengths.
            final String input = ((EditText)checkItem.view).getText().toString();
            switch(checkItem.inputType){
                case MOBILE_NUMBER:
                    // Needs exactly the configured length and a leading '1'; no other characters
                    // are checked, so any text of that length starting with 1 passes.
                    if (!(input.length()==Configuration.MOBILE_NUMBER_LENGTH && input.startsWith("1"))) {
                        ret = false;
                        toastContent = "请输入11位有效手机号码";
                    }
                    break;
                case VERIFICATION_CODE:
                    if (input.length()!=Configuration.VERIFICATION_CODE_LENGTH) {
                        ret = false;
                        toastContent = "请正确输入6位验证码";
                    }
                    break;
                case NEW_PASSWORD:
                    if (input.length() < Configuration.PASSWORD_MIN_LENGTH) {
                        ret = false;
                        toastContent = "为了您的账户安全，请设置" + Configuration.PASSWORD_MIN_LENGTH + "位以上密码";
                    }
                    break;
                case PASSWORD_TO_LOGIN:
                    if (input.isEmpty()) {
                        ret = false;
                        toastContent = "请输入密码";
                    }
                    break;
                case NAME:
                    // An empty name fails here and skips the loop; otherwise every character must
                    // give a non-empty result from UnicodeGBK2Alpha.getFirstCharOfString, and the
                    // first one that does not stops the scan.
                    if (input.isEmpty()) {
                        ret = false;
                        toastContent = "请输入真实姓名";
                    }
                    for(int i = 0; i < input.length(); i++) {
                        if (UnicodeGBK2Alpha.getFirstCharOfString(String.valueOf(input.charAt(i))).isEmpty()) {
                            ret = false;
                            toastContent = "请输入合法汉字";
                            break;
                        }
                    }
                    break;
                case IDENTITY_NUMBER:
                    // Requires 18 characters: the first 17 must be ASCII digits and the last a
                    // digit or x/X. For example, seventeen digits followed by 'X' passes, while a
                    // letter in any earlier position fails; all three failures share one message.
                    if (input.length() != 18) {
                        ret = false;
                        toastContent = "请输入18位有效身份证号码";
                    } else if (input.charAt(17) != 'x' && input.charAt(17) != 'X' && (input.charAt(17) < '0'|| input.charAt(17) > '9')){
                        ret = false;
                        toastContent = "请输入18位有效身份证号码";
                    } else {
                        for(int i = 0; i < 17; i++) {
                            if (input.charAt(i)<'0' || input.charAt(i)>'9') {
                                ret = false;
                                toastContent = "请输入18位有效身份证号码";
                                break;
                            }
                        }
                    }
                    break;
                case WORDS_FOR_FRIENDS:
                    if (input.length() == 0) {
                        ret = false;
                        toastContent = "请给朋友捎句话吧";
                    } else if (input.length() > Configuration.MAX_WORD_COUNT) {
                        ret = false;
                        toastContent = "给朋友的话，超过" + Configuration.MAX_WORD_COUNT + "字了";
                    }
                    break;
                case LOAN_AMOUNT:
                    // The field takes digits only, so input that does not parse is beyond int
                    // range, and so above the maximum.
                    try {
                        // Empty text and any value parsing to zero, such as "000", get the prompt
                        // to enter an amount; leading zeros otherwise parse normally, so "0050" is
                        // checked as 50.
                        if (input.isEmpty() || Integer.valueOf(input).equals(0)) {
                            ret = false;
                            toastContent = "请输入借款金额";
                        } else if (Integer.valueOf(input) > Configuration.MAX_LOAN_AMOUNT) {
                            ret = false;
                            toastContent = "借款金额最高" + Configuration.MAX_LOAN_AMOUNT + "元";
                        }
                    } catch (NumberFormatException e) {
                        ret = false;
                        toastContent = "借款金额最高" + Configuration.MAX_LOAN_AMOUNT + "元";
                    }
                    break;
                case YEARLY_INTEREST:
                    try {
                        if (input.isEmpty()) {
                            ret = false;
                            toastContent = "请输入年化利息";
                        } else if (Double.valueOf(input).compareTo(Double.valueOf(Configuration.MAX_YEARLY_INTEREST)) > 0
                                || Double.valueOf(input) <= 0) {
                            ret = false;
                            toastContent = "年化利息应大于 0，小于 " + Configuration.MAX_YEARLY_INTEREST;
                        }
                    } catch (NumberFormatException e) {
                        ret = false;
                        toastContent = "请输入年化利息";
                    }
                    break;
                case BANK_CARD_NUMBER:
                    // Whitespace is removed before every test, so "1234 5678 9012" counts as 12
                    // characters; only the length is checked, not whether the characters are
                    // digits.
                    if (input.replaceAll("\\s", "").isEmpty()) {
                        ret = false;
                        toastContent = "请输入银行卡号";
                    } else if (input.replaceAll("\\s", "").length() < Configuration.MIN_BANK_CARD_LENGTH) {
                        ret = false;
                        toastContent = "请输入有效银行卡号";
                    } else if (input.replaceAll("\\s", "").length() > Configuration.MAX_BANK_CARD_LENGTH) {
                        ret = false;
                        toastContent = "请输入有效银行卡号";
                    }
                    break;
                case FUND_AMOUNT:
                    if (input.isEmpty()) {
                        ret = false;
                        toastContent = "请输入投资金额";
                    } else if (Integer.valueOf(input).compareTo(Integer.valueOf(Configuration.MIN_FUND_AMOUNT))<0) {
                        ret = false;
                        toastContent = "输入的金额需大于或等于 " + Configuration.MIN_FUND_AMOUNT + " 元";
                    }
                    break;
                case COMMENT:
                    if (input.isEmpty()) {
                        ret = false;
                        toastContent = "评论不能为空";
                    } else if (input.length() > Configuration.MAX_COMMENT_LENGTH) {
                        ret = false;
                        toastContent = "请输入不超过" + Configuration.MAX_COMMENT_LENGTH + "字评论";
                    }
                    break;
                case FEEDBACK:
                    if (input.isEmpty()) {
                        ret = false;
                        toastContent = "请输入反馈";
                    } else if (input.length() > Configuration.MAX_FEEDBACK_LENGTH) {
                        ret = false;
                        toastContent = "请输入不超过200字";
                    }
                    break;
                // An unhandled type is only logged; ret is untouched, so the item counts as valid.
                default:
                    Logger.getLogger().e("Unknown input check type=" + checkItem.inputType);
                    break;
            }
            // Stops at the first failing item so toastContent still holds that item's message.
            if (!ret) {
                break;
            }
        }
        if (!ret) {
            MiaCommon.showErrorToast(context, toastContent);
        }
        return ret;
    }
}
