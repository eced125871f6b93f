/*
 * Collects an SMS verification code for a PaymentActivity. Both button taps are forwarded to the
 * activity, which sends the request chosen by its current payment type, and the activity reads or
 * clears the entered code through the two public accessors. The views exist only after onCreate,
 * that is once the dialog is shown, so the accessors and the timer start check for their absence.
 */
package com.obnovan.MiaAndroid.resources;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.activities.PaymentActivity;
import com.obnovan.MiaAndroid.infrastructure.Configuration;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.UmengEvent;
import com.umeng.analytics.MobclickAgent;

/**
 * 支付对话框
 */
public class PaymentDialog extends AlertDialog {

    /**
     * The owning activity; it sends the SMS requests and handles the soft keyboard and the loading
     * indicator.
     */
    PaymentActivity paymentContext;

    private String title;
    private ButtonTimer buttonTimer;

    // 控件

    /**
     * 标题
     */
    private TextView tvTitle;
    /**
     * 关闭图标
     */
    private ImageView ivCancel;
    /**
     * 获取验证码按钮
     */
    private Button    btnSendSms;
    /**
     * 验证码输入框
     */
    private EditText  etVerificationCode;
    /**
     * 确认按钮
     */
    private Button    btnConfirm;

    public PaymentDialog(PaymentActivity context, String title) {

        super(context);

        this.paymentContext = context;
        this.title          = title;
        // Tapping outside the dialog does not close it; the cancel icon dismisses it.
        this.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_payment_dialog);

        // AlertDialog sets these flags when it has no editable view at creation; clearing them
        // lets the code field bring up the soft keyboard.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        tvTitle           = (TextView)  findViewById(R.id.tv_dialog_title);
        ivCancel          = (ImageView) findViewById(R.id.iv_dialog_cancel);
        btnSendSms        = (Button)    findViewById(R.id.btn_dialog_send_sms);
        etVerificationCode= (EditText)  findViewById(R.id.et_dialog_verification_code);
        btnConfirm        = (Button)    findViewById(R.id.btn_dialog_confirm);

        tvTitle.setText(title);
        // Created in each onCreate and bound to the send-SMS button with the configured total wait
        // and tick interval.
        buttonTimer = new ButtonTimer(btnSendSms, Configuration.BUTTON_TOTAL_WAIT_TIME_MILLIS, Configuration.BUTTON_TICK_INTERVAL_MILLIS);

        setOnClickListeners();

        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Dims the activity behind the dialog by half.
        params.dimAmount = 0.5f;
        window.setAttributes(params);
        window.setWindowAnimations(R.style.PaymentDialogAnimation);
    }

    private void setOnClickListeners() {

        // 获取验证码
        btnSendSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The timer starts before the request for every payment type, including one that
                // falls to the default branch.
                startButtonTimer();
                paymentContext.showSoftInput(etVerificationCode);

                // FUND, WITHDRAW and PAY_BACK all use the order-pay SMS request; only BIND_CARD
                // uses the card-binding one.
                switch (paymentContext.getPaymentType()) {

                    case FUND: {
                        paymentContext.sendOrderPaySendSmsRequest();
                        break;
                    }

                    case BIND_CARD: {
                        paymentContext.sendBankAccountBindCardSendSmsRequest();
                        break;
                    }

                    case WITHDRAW: {
                        paymentContext.sendOrderPaySendSmsRequest();
                        break;
                    }

                    case PAY_BACK: {
                        paymentContext.sendOrderPaySendSmsRequest();
                        break;
                    }

                    default: {
                        Logger.getLogger().e("未支持的支付类型: " + paymentContext.getPaymentType());
                        break;
                    }
                }
            }
        });

        // 确认按钮
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The loading indicator is shown before the verify request is sent and is not
                // hidden anywhere in this dialog.
                paymentContext.showLoadingDialog();
                paymentContext.hideSoftInput();

                switch (paymentContext.getPaymentType()) {

                    case FUND: {
                        paymentContext.sendOrderPayVerifySmsRequest();
                        // Only the FUND flow records an analytics event on confirm.
                        MobclickAgent.onEvent(paymentContext, UmengEvent.LendConfirmCodeOnVerificationCode);
                        break;
                    }

                    case BIND_CARD: {
                        paymentContext.sendBankAccountBindCardVerifySmsRequest();
                        break;
                    }

                    case WITHDRAW: {
                        // 提现流程
                        paymentContext.sendOrderPayVerifySmsRequest();
                        break;
                    }

                    case PAY_BACK: {
                        // 还款流程
                        paymentContext.sendOrderPayVerifySmsRequest();
                        break;
                    }

                    default: {
                        Logger.getLogger().e("未支持的支付类型: " + paymentContext.getPaymentType());
                        break;
                    }
                }
            }
        });

        // 关闭对话框
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentDialog.this.dismiss();
            }
        });
    }

    /**
     * 开始计时器
     */
    private void startButtonTimer() {

        // buttonTimer is null until onCreate has run.
        if (buttonTimer != null) {
            buttonTimer.start();
        }
    }

    /**
     * 获取验证码。输入框不存在时返回空串。
     */
    public String getVerificationCode() {
        // Returns the text as typed, without trimming, or an empty string before onCreate.
        return etVerificationCode != null ? etVerificationCode.getText().toString() : "";
    }

    /**
     * 清空验证码
     */
    public void clearVerificationCode() {

        if (etVerificationCode != null) {
            etVerificationCode.setText("");
        }
    }
}
