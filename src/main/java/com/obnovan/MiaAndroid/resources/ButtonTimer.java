/*
 * Shows a countdown on a button: each tick writes the whole seconds left, and at the end the
 * button shows the resend label and is made clickable; nothing in this class makes it unclickable.
 */
package com.obnovan.MiaAndroid.resources;

import android.os.CountDownTimer;
import android.widget.Button;

public class ButtonTimer extends CountDownTimer {
    private Button button;

    public ButtonTimer(Button button, long millisecond, long countDownInterval) {
        super(millisecond, countDownInterval);
        this.button = button;
    }

    @Override
    public void onFinish() {
        if (button != null) {
            button.setText("重新发送");
            button.setClickable(true);
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (button != null) {
            // Integer division drops the fraction, so 59,800 ms left shows 59.
            button.setText(millisUntilFinished / 1000 + "秒");
        }
    }
}
