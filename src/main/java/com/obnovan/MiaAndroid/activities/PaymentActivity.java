/*
 * Drives the client side of a verification-code payment flow for a loan order and of adding a bank
 * card, on top of the shared activity base. A subclass picks the flow with setPaymentType, fills
 * loanRequest, payAmount or bankAccount, and triggers the requests; for fund, withdraw and pay
 * back, onCreate first reloads the user's bank accounts. Every API reply comes back as a Message
 * to the handler built in setMessageHandler, which routes it by route id to one process method.
 * Init replies store paymentSessionId and open a PaymentDialog; later send-code and verify replies
 * check it and the order id, and a verified payment updates the session's loan list before jumping
 * to a success screen.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaApiService;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.models.Bank;
import com.obnovan.MiaAndroid.models.BankAccount;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.models.PaymentStatus;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.models.response.BankAccountResponse;
import com.obnovan.MiaAndroid.models.response.MiaResponseCode;
import com.obnovan.MiaAndroid.models.response.OrderResponse;
import com.obnovan.MiaAndroid.resources.PaymentDialog;

/**
 * Abstract base shared by the payment screens; it holds the per-flow state and turns server
 * replies into dialogs, session updates and navigation.
 */
public abstract class PaymentActivity extends MiaBaseActivity {
    /**
     * Chooses which branches onCreate and the verify handler take; NOT_SET is only reported by
     * getPaymentType and never stored.
     */
    public enum PaymentType {
        NOT_SET, BIND_CARD, FUND, WITHDRAW, PAY_BACK
    }

    /**
     * Stays null until a subclass calls setPaymentType, and onCreate reads it, so it must be set
     * before super.onCreate runs.
     */
    private PaymentType paymentType;

    /**
     * Order being paid; its id is sent with every order request and compared against each order
     * reply's orderId.
     */
    protected LoanRequest loanRequest;
    /**
     * Only forwarded to the payment success screen, so it matters for FUND and PAY_BACK but not
     * WITHDRAW.
     */
    protected String payAmount;
    /**
     * Card details for the bind-card requests; bank, cardNumber and bankPhoneNumber must all be
     * set before either bind request is sent.
     */
    protected BankAccount bankAccount;

    /**
     * Set by a successful fund, withdraw or pay-back init reply and then sent with, and checked
     * against, the send-code and verify calls of the same flow.
     */
    private Long paymentSessionId;
    /**
     * Created anew by each successful init reply; the send-code and verify handlers dereference
     * it, so they rely on an init reply having arrived first.
     */
    private PaymentDialog paymentDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bank accounts are reloaded only for money-moving flows; BIND_CARD and an unset type skip
        // the fetch, and if a subclass sets the type after calling super.onCreate this check sees
        // null and no fetch happens.
        if (paymentType == PaymentType.FUND
                || paymentType == PaymentType.WITHDRAW
                || paymentType == PaymentType.PAY_BACK) {
            showLoadingDialog();
            sendBankAccountFetchRequest();
        }
    }

    protected void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    /**
     * Maps the unset null field to NOT_SET so callers never get null, for example before
     * setPaymentType is called.
     */
    public PaymentType getPaymentType() {
        if (paymentType == null) {
            return PaymentType.NOT_SET;
        } else {
            return paymentType;
        }
    }

    /**
     * Assigns the inherited handler field; responses are matched by comparing msg.what with each
     * route's id, so a reply for a route not listed here is only logged.
     */
    public void setMessageHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Done before dispatch so the loading dialog closes for every reply, including
                // unknown or failed ones.
                dismissLoadingDialog();

                if (msg.what == MiaApiRoute.BANK_ACCOUNT_FETCH.id) {
                    processBankAccountFetchResponse(msg);
                } else if (msg.what == MiaApiRoute.ORDER_FUND_INIT.id) {
                    processOrderFundInitResponse(msg);
                } else if (msg.what == MiaApiRoute.ORDER_WITHDRAW_INIT.id) {
                    processOrderWithdrawInitResponse(msg);
                } else if (msg.what == MiaApiRoute.ORDER_PAYBACK_INIT.id) {
                    processOrderPayBackInitResponse(msg);
                } else if (msg.what == MiaApiRoute.ORDER_PAY_SEND_SMS.id) {
                    processOrderPaySendSmsResponse(msg);
                } else if (msg.what == MiaApiRoute.ORDER_PAY_VERIFY_SMS.id) {
                    processOrderPayVerifySmsResponse(msg);
                } else if (msg.what == MiaApiRoute.BANK_ACCOUNT_BIND_CARD_INIT.id) {
                    processBankAccountBindCardInitResponse(msg);
                } else if (msg.what == MiaApiRoute.BANK_ACCOUNT_BIND_CARD_SEND_SMS.id) {
                    processBankAccountBindCardSendSmsResponse(msg);
                } else if (msg.what == MiaApiRoute.BANK_ACCOUNT_BIND_CARD_VERIFY_SMS.id) {
                    processBankAccountBindCardVerifySmsResponse(msg);
                } else {
                    Logger.getLogger().w("未知消息：" + msg.toString());
                }
            }
        };
    }

    /**
     * Rebuilds the session's bank account list from the server and then calls onResume directly so
     * the subclass can refresh its view with the new list.
     */
    private void processBankAccountFetchResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            BankAccountResponse response = new Gson().fromJson(msg.obj.toString(), BankAccountResponse.class);

            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                // The list is cleared first so accounts removed on the server do not linger
                // alongside the fresh ones.
                MiaApplication.userSession.bankAccounts.clear();

                for (BankAccountResponse.BankAccount responseAccount : response.bankAccounts) {
                    // Each entry keeps the id, masked number and mobile from the reply, and the
                    // bank code is turned into a Bank through Bank.getBankByCode.
                    BankAccount bankAccount = new BankAccount(
                            responseAccount.accountId,
                            responseAccount.maskedAccountNumber,
                            responseAccount.mobileNumber,
                            Bank.getBankByCode(responseAccount.bankCode));

                    MiaApplication.userSession.bankAccounts.add(bankAccount);
                }
                onResume();
            } else if (response.status.code == MiaResponseCode.BANK_ACCOUNT_DOES_NOT_EXIST.code) {
                MiaApplication.userSession.bankAccounts.clear();
                onResume();
            } else {
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, PaymentActivity.this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    /**
     * Handles the fund init reply, which either starts code entry or shows an alert; a non-normal
     * arg1 is only logged.
     */
    private void processOrderFundInitResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            OrderResponse response = new Gson().fromJson(msg.obj.toString(), OrderResponse.class);

            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                // The reply must be for the same order; for example orderId 42 against
                // loanRequest.id 41 shows an alert and no dialog opens.
                if (!response.orderId.equals(loanRequest.id)) {
                    String errorMessage = "初始化支付返回的 orderId=" + response.orderId + "不等于提交的 loanRequest.id=" + loanRequest.id;
                    Logger.getLogger().e(errorMessage);
                    MiaCommon.showAlertDialog(errorMessage, PaymentActivity.this);
                } else if (response.paymentStatus.equals(PaymentStatus.REQUEST_MIA_SMS.charCode)
                        || response.paymentStatus.equals(PaymentStatus.REQUEST_YEEPAY_SMS.charCode)) {
                    // Either SMS status means a code has been requested, so the session id is kept
                    // for the send-code and verify calls before the dialog opens.
                    paymentSessionId = response.paymentSessionId;
                    paymentDialog = new PaymentDialog(PaymentActivity.this, "输入验证码完成支付");
                    paymentDialog.show();
                } else {
                    // Any other status is shown using the description from
                    // PaymentStatus.fromCharCode for the returned char code.
                    String errorMessage = "初始化支付返回的 status=" + PaymentStatus.fromCharCode(response.paymentStatus).description;
                    Logger.getLogger().e(errorMessage);
                    MiaCommon.showAlertDialog(errorMessage, PaymentActivity.this);
                }
            } else {
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, PaymentActivity.this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    /**
     * For withdraw, a success status with a matching orderId alone opens the dialog; paymentStatus
     * is not examined here.
     */
    private void processOrderWithdrawInitResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            OrderResponse response = new Gson().fromJson(msg.obj.toString(), OrderResponse.class);

            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                if (!response.orderId.equals(loanRequest.id)) {
                    String errorMessage = "初始化提现返回的 orderId=" + response.orderId + "不等于提交的 loanRequest.id=" + loanRequest.id;
                    Logger.getLogger().e(errorMessage);
                    MiaCommon.showAlertDialog(errorMessage, PaymentActivity.this);
                } else {
                    // Stored so sendOrderPaySendSmsRequest and sendOrderPayVerifySmsRequest can
                    // send it back for this withdraw.
                    paymentSessionId = response.paymentSessionId;
                    paymentDialog = new PaymentDialog(PaymentActivity.this, "输入验证码完成提现");
                    paymentDialog.show();
                }
            } else {
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, PaymentActivity.this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    /**
     * Same steps as the fund init handler, with pay-back wording in the dialog and error texts.
     */
    private void processOrderPayBackInitResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            OrderResponse response = new Gson().fromJson(msg.obj.toString(), OrderResponse.class);

            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                if (!response.orderId.equals(loanRequest.id)) {
                    String errorMessage = "初始化还款返回的 orderId=" + response.orderId + "不等于提交的 loanRequest.id=" + loanRequest.id;
                    Logger.getLogger().e(errorMessage);
                    MiaCommon.showAlertDialog(errorMessage, PaymentActivity.this);
                } else if (response.paymentStatus.equals(PaymentStatus.REQUEST_MIA_SMS.charCode)
                        || response.paymentStatus.equals(PaymentStatus.REQUEST_YEEPAY_SMS.charCode)) {
                    paymentSessionId = response.paymentSessionId;
                    paymentDialog = new PaymentDialog(PaymentActivity.this, "输入验证码完成还款");
                    paymentDialog.show();
                } else {
                    String errorMessage = "初始化还款返回错误的状态 status=" + PaymentStatus.fromCharCode(response.paymentStatus).description;
                    Logger.getLogger().e(errorMessage);
                    MiaCommon.showAlertDialog(errorMessage, PaymentActivity.this);
                }
            } else {
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, PaymentActivity.this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    /**
     * Opening the dialog is the only step on success; no session id is stored because the
     * bind-card requests send the card details instead.
     */
    private void processBankAccountBindCardInitResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            BankAccountResponse response = new Gson().fromJson(msg.obj.toString(), BankAccountResponse.class);

            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                paymentDialog = new PaymentDialog(PaymentActivity.this, "输入验证码完成绑定");
                paymentDialog.show();
            } else {
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, PaymentActivity.this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    /**
     * Checks, in order, orderId, paymentSessionId and a READY_TO_PAY status; the first mismatch
     * closes the dialog and alerts, while a reply passing all three does nothing, leaving the
     * dialog open for the code.
     */
    private void processOrderPaySendSmsResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            OrderResponse response = new Gson().fromJson(msg.obj.toString(), OrderResponse.class);

            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                // paymentDialog must already exist here, since each failure path below calls
                // dismiss on it.
                if (!response.orderId.equals(loanRequest.id)) {
                    paymentDialog.dismiss();
                    String errorMessage = "请求发送验证码返回的 orderId=" + response.orderId + "不等于提交的 loanRequest.id=" + loanRequest.id;
                    Logger.getLogger().e(errorMessage);
                    MiaCommon.showAlertDialog(errorMessage, PaymentActivity.this);
                } else if (!response.paymentSessionId.equals(paymentSessionId)) {
                    paymentDialog.dismiss();
                    String errorMessage = "请求发送验证码返回的 paymentSessionId=" + response.paymentSessionId + " 不等于原 paymentSessionId=" + paymentSessionId;
                    Logger.getLogger().e(errorMessage);
                    MiaCommon.showAlertDialog(errorMessage, PaymentActivity.this);
                } else if (!response.paymentStatus.equals(PaymentStatus.READY_TO_PAY.charCode)) {
                    paymentDialog.dismiss();
                    String errorMessage = "请求发送验证码返回错误的状态 status="
                            + PaymentStatus.fromCharCode(response.paymentStatus).description;
                    Logger.getLogger().e(errorMessage);
                    MiaCommon.showAlertDialog(errorMessage, PaymentActivity.this);
                }
            } else {
                // A non-success status also closes the dialog, ending this attempt so the user
                // must start again.
                paymentDialog.dismiss();
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, PaymentActivity.this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    /**
     * Completes a payment: on success the dialog closes, the order and session ids are checked,
     * the cached loan is updated and the matching success screen opens.
     */
    private void processOrderPayVerifySmsResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            OrderResponse response = new Gson().fromJson(msg.obj.toString(), OrderResponse.class);

            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                // Closed before the id checks, so a mismatch alert appears with the dialog already
                // gone.
                paymentDialog.dismiss();

                if (!response.orderId.equals(loanRequest.id)) {
                    String errorMessage = "请求验证短信验证码返回的 orderId=" + response.orderId + "不等于提交的 loanRequest.id=" + loanRequest.id;
                    Logger.getLogger().e(errorMessage);
                    MiaCommon.showAlertDialog(errorMessage, PaymentActivity.this);
                } else {
                    if (response.paymentSessionId.equals(paymentSessionId)) {
                        // Only the first session loan with the same id is updated from the reply;
                        // if none matches, the session list is left unchanged.
                        for (LoanRequest request : MiaApplication.userSession.loanRequests) {
                            if (request.id.equals(loanRequest.id)) {
                                request.copyFromOrderResponse(response);
                                break;
                            }
                        }

                        // FUND and PAY_BACK both go to the payment success screen and WITHDRAW to
                        // its own; BIND_CARD falls to default and stays on this screen.
                        switch (paymentType) {
                            case FUND:
                                jumpToPaymentSuccess();
                                finish();
                                break;
                            case WITHDRAW:
                                jumpToWithdrawSuccess();
                                finish();
                                break;
                            case PAY_BACK:
                                jumpToPaymentSuccess();
                                finish();
                                break;
                            default:
                                break;
                        }
                    } else {
                        String errorMessage = "请求验证短信验证码返回的 paymentSessionId=" + response.paymentSessionId + " 不等于原 paymentSessionId=" + paymentSessionId;
                        Logger.getLogger().e(errorMessage);
                        MiaCommon.showAlertDialog(errorMessage, PaymentActivity.this);
                    }
                }
            } else {
                // A rejected code keeps the dialog open but empties its input so the user can type
                // a new code and retry.
                paymentDialog.clearVerificationCode();
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, PaymentActivity.this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    /**
     * Only failures are acted on, by closing the dialog and alerting; on success the dialog stays
     * open waiting for the code.
     */
    private void processBankAccountBindCardSendSmsResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            BankAccountResponse response = new Gson().fromJson(msg.obj.toString(), BankAccountResponse.class);

            if (response.status.code != MiaResponseCode.COMMON_SUCCESS.code) {
                paymentDialog.dismiss();
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, PaymentActivity.this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    /**
     * Finishes adding a card: on success the session account list is rebuilt from the reply and
     * the screen is left.
     */
    private void processBankAccountBindCardVerifySmsResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            BankAccountResponse response = new Gson().fromJson(msg.obj.toString(), BankAccountResponse.class);
            // Dismissed before the status check, so the dialog closes whether the code was
            // accepted or not.
            paymentDialog.dismiss();

            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                // Cleared and refilled the same way as processBankAccountFetchResponse so the new
                // card appears with the existing ones.
                MiaApplication.userSession.bankAccounts.clear();

                for (BankAccountResponse.BankAccount responseAccount : response.bankAccounts) {
                    BankAccount bankAccount = new BankAccount(
                            responseAccount.accountId,
                            responseAccount.maskedAccountNumber,
                            responseAccount.mobileNumber,
                            Bank.getBankByCode(responseAccount.bankCode));

                    MiaApplication.userSession.bankAccounts.add(bankAccount);
                }
                // Leaves this screen through the normal back action once the card list is current.
                onBackPressed();
            } else {
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, PaymentActivity.this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    /**
     * Carries no parameters and uses GET; its reply is handled by processBankAccountFetchResponse.
     */
    private void sendBankAccountFetchRequest() {
        ObnovanRequest request = new ObnovanRequest();
        MiaApiHelper.sendRequest(PaymentActivity.this, MiaApiRoute.BANK_ACCOUNT_FETCH, request, Request.Method.GET);
    }

    /**
     * Needs loanRequest and a paymentSessionId from an earlier init reply; without the session id,
     * the reply check in processOrderPaySendSmsResponse compares against null.
     */
    public void sendOrderPaySendSmsRequest() {
        ObnovanRequest request = new ObnovanRequest()
                .addParameter("orderId", loanRequest.id)
                .addParameter("paymentSessionId", paymentSessionId);
        MiaApiHelper.sendRequest(PaymentActivity.this, MiaApiRoute.ORDER_PAY_SEND_SMS, request, Request.Method.POST);
    }

    /**
     * Reads the code typed into paymentDialog, so it must be called while the dialog created by
     * the init reply still exists.
     */
    public void sendOrderPayVerifySmsRequest() {
        ObnovanRequest request = new ObnovanRequest()
                .addParameter("orderId", loanRequest.id)
                .addParameter("paymentSessionId", paymentSessionId)
                .addParameter("verificationCode", paymentDialog.getVerificationCode());
        MiaApiHelper.sendRequest(PaymentActivity.this, MiaApiRoute.ORDER_PAY_VERIFY_SMS, request, Request.Method.POST);
    }

    /**
     * Sends the same card fields as the verify call, so bankAccount must not change between the
     * two requests.
     */
    public void sendBankAccountBindCardSendSmsRequest() {
        ObnovanRequest request = new ObnovanRequest()
                .addParameter("bankCode", bankAccount.bank.code)
                .addParameter("accountNumber", bankAccount.cardNumber)
                .addParameter("mobileNumber", bankAccount.bankPhoneNumber);
        MiaApiHelper.sendRequest(PaymentActivity.this, MiaApiRoute.BANK_ACCOUNT_BIND_CARD_SEND_SMS, request, Request.Method.POST);
    }

    /**
     * Adds the typed code to the card fields; its reply is handled by
     * processBankAccountBindCardVerifySmsResponse.
     */
    public void sendBankAccountBindCardVerifySmsRequest() {
        ObnovanRequest request = new ObnovanRequest()
                .addParameter("bankCode", bankAccount.bank.code)
                .addParameter("accountNumber", bankAccount.cardNumber)
                .addParameter("mobileNumber", bankAccount.bankPhoneNumber)
                .addParameter("verificationCode", paymentDialog.getVerificationCode());
        MiaApiHelper.sendRequest(PaymentActivity.this, MiaApiRoute.BANK_ACCOUNT_BIND_CARD_VERIFY_SMS, request, Request.Method.POST);
    }

    /**
     * Passes the loan and payAmount as extras; used for both FUND and PAY_BACK.
     */
    private void jumpToPaymentSuccess() {
        Intent intent = new Intent(PaymentActivity.this, PaymentSuccessActivity.class);
        intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST, loanRequest);
        intent.putExtra(Constants.INTENT_KEY_PAY_AMOUNT, payAmount);
        startActivity(intent);
    }

    /**
     * Passes only the loan, since the withdraw success screen gets no amount extra.
     */
    private void jumpToWithdrawSuccess() {
        Intent intent = new Intent(PaymentActivity.this, WithdrawSuccessActivity.class);
        intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST, loanRequest);
        startActivity(intent);
    }

    /**
     * Loads the loan from the launching Intent; false means the extra was absent, so callers
     * should treat the screen as missing its order.
     */
    protected boolean getIntents() {
        loanRequest = (LoanRequest) getIntent().getSerializableExtra(Constants.INTENT_KEY_LOAN_REQUEST);

        if (loanRequest == null) {
            Logger.getLogger().e("借款请求为空");
            return false;
        }

        return true;
    }
}
