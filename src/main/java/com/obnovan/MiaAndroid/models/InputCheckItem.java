/*
 * Pairs an Android View with the InputType naming which kind of input it holds, from mobile number
 * to feedback. It has no validation code of its own.
 */
package com.obnovan.MiaAndroid.models;

import android.view.View;

public class InputCheckItem {
    public enum InputType {
        MOBILE_NUMBER,
        VERIFICATION_CODE,
        OLD_PASSWORD,
        NEW_PASSWORD,
        PASSWORD_TO_LOGIN,
        NAME,
        IDENTITY_NUMBER,
        WORDS_FOR_FRIENDS,
        LOAN_AMOUNT,
        YEARLY_INTEREST,
        PAY_BACK_DATE,
        BANK_CARD_NUMBER,
        FUND_AMOUNT,
        COMMENT,
        FEEDBACK,
    };

    public View view;
    public InputType inputType;

    public InputCheckItem(View view, InputType inputType) {
        this.view = view;
        this.inputType = inputType;
    }
}
