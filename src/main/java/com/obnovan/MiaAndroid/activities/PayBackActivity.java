/*
 * Shows the early-repayment screen for the loan held in the inherited loanRequest, and starts the
 * repayment with the first bound bank card. onCreate sets the payment type, then builds the screen
 * only if getIntents succeeds: it fills principal, interest and total, and wires clicks. onResume
 * picks the bank account and shows its label. The next-step button posts a payback-init request
 * built from loanRequest, bankAccount and payAmount, which are shared with PaymentActivity. The
 * card row opens BindCardActivity.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;

/**
 * 提前还款页的activity.
 *
 */
public class PayBackActivity
		extends PaymentActivity
		implements View.OnClickListener {

	private RelativeLayout rlBankCard;
	private TextView tvLoanPrincipal;
	private TextView tvCurrentInterest;
	private TextView tvCurrentPrincipalAndInterest;
	private TextView tvBankCardInfo;
	private Button btnNextStep;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The type is set before the parent's onCreate, so it is already in place while that runs.
		setPaymentType(PaymentType.PAY_BACK);
		super.onCreate(savedInstanceState);

		// When getIntents returns false, no layout is set and no listeners are attached.
		if (super.getIntents()) {
			
			setContentView(R.layout.layout_pay_back);
			
			initViews();
			
			fillViewData();
			
			setMessageHandler();

			setOnClickListeners();
		}
	}

	/**
	 * 初始化UI组件
	 */
	private void initViews() {
		tvLoanPrincipal = (TextView) findViewById(R.id.tv_invested_amount);
		tvCurrentInterest = (TextView) findViewById(R.id.tv_current_interest);
		tvCurrentPrincipalAndInterest = (TextView) findViewById(R.id.tv_now_to_close_total);

		tvBankCardInfo = (TextView) findViewById(R.id.tv_bank_card_info);
		rlBankCard = (RelativeLayout) findViewById(R.id.rl_bank_card);
		btnNextStep = (Button) findViewById(R.id.btn_next_step);
	}

	/**
	 *  填写本金、利息和本息合计
	 */
	private void fillViewData() {
		// Double.valueOf throws NumberFormatException if either string is not numeric.
		final Double currentPrincipalAndInterest = Double.valueOf(loanRequest.currentPrincipalAndInterest);
		// Interest is derived as total minus principal; e.g. total "1050.5" and principal "1000"
		// give 50.5, shown as "￥50.50". The principal itself is shown unformatted.
		final Double currentInterest = currentPrincipalAndInterest - Double.valueOf(loanRequest.principal);
		tvLoanPrincipal.setText("￥" + loanRequest.principal);
		tvCurrentInterest.setText("￥" + String.format("%.02f", currentInterest));
		tvCurrentPrincipalAndInterest.setText("￥" + String.format("%.02f", currentPrincipalAndInterest));
	}

	/**
	 * 绑定组件的点击事件
	 */
	private void setOnClickListeners() {
		rlBankCard.setOnClickListener(this);
		btnNextStep.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This runs on every resume, so returning from BindCardActivity refreshes the card. With
		// no accounts, bankAccount keeps its previous value, possibly null, which
		// allFieldsAreValid rejects.
		if (MiaApplication.userSession.bankAccounts.size() != 0) {
			bankAccount = MiaApplication.userSession.bankAccounts.get(0);
			// Only the last four characters are shown, e.g. "123456789" becomes "6789"; a number
			// of four or fewer characters is shown whole.
			if (bankAccount.cardNumber.length() > 4) {
				tvBankCardInfo.setText(bankAccount.bank.name + " 尾号" +
						bankAccount.cardNumber.substring(bankAccount.cardNumber.length() - 4));
			}
			else {
				tvBankCardInfo.setText(bankAccount.bank.name + " 尾号" + bankAccount.cardNumber);
			}
		}
		else {
			tvBankCardInfo.setText("绑定一张新银行卡");
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.btn_next_step:
				// The loading dialog and request happen only when a bank account is chosen;
				// otherwise an error toast has already been shown.
				if (allFieldsAreValid()) {
					showLoadingDialog();
					sendOrderPayBackInitRequest();
				}
				break;

			case R.id.rl_bank_card:
				jumpToBindCard(); // 跳往绑卡页面
				break;

			default:
				break;
		}
	}

	@Override
	protected boolean allFieldsAreValid() {
		String errorMessage = "";
		boolean valid = true;
		if (bankAccount == null) {
			errorMessage = "请绑定银行卡";
			valid = false;
		}

		if (!valid) {
			MiaCommon.showErrorToast(this, errorMessage);
		}
		return valid;
	}

	/**
	 * 发送确认还款请求
	 */
	private void sendOrderPayBackInitRequest() {
		// payAmount is set to the full principal-plus-interest string, and the same value is sent
		// as the amount.
		payAmount = loanRequest.currentPrincipalAndInterest;
		final ObnovanRequest request = new ObnovanRequest()
				.addParameter("orderId", String.valueOf(loanRequest.id))
				.addParameter("accountId", String.valueOf(bankAccount.id))
				.addParameter("lenderId", String.valueOf(loanRequest.investorId))
				.addParameter("amount", payAmount);

		MiaApiHelper.sendRequest(this, MiaApiRoute.ORDER_PAYBACK_INIT, request, Request.Method.POST);
	}

	/**
	 * 跳往绑定银行卡页面
	 */
	private void jumpToBindCard() {
		final Intent intent = new Intent(this, BindCardActivity.class);
		// The loan is handed to the bind-card screen so it stays available there.
		intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST, loanRequest);
		startActivity(intent);
	}
}
