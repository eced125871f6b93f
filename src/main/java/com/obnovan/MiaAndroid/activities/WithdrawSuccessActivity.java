/*
 * Confirms a finished withdrawal by showing the funded amount of the loan request passed in the
 * intent. Both the confirm button and the back key start the main page.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.UmengEvent;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.umeng.analytics.MobclickAgent;

public class WithdrawSuccessActivity extends MiaBaseActivity {
    private TextView tvWithdrawAmount;
    private Button btnConfirm;
    private LoanRequest loanRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_withdraw_success);

        tvWithdrawAmount = (TextView) findViewById(R.id.tv_withdraw_amount);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);

        // Null when the extra is missing, in which case the amount text keeps its layout default.
        loanRequest = (LoanRequest) getIntent().getSerializableExtra(Constants.INTENT_KEY_LOAN_REQUEST);

        if (loanRequest != null) {
            // The amount gets a yuan sign in front, so a fundedAmount of "500" displays ￥500.
            tvWithdrawAmount.setText("￥" + loanRequest.fundedAmount);
        }

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the main page without finishing this activity, unlike the back key.
                MobclickAgent.onEvent(WithdrawSuccessActivity.this, UmengEvent.WithdrawOnWithdrawSuccess);
                startActivity(new Intent(WithdrawSuccessActivity.this, MainPageActivity.class));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The main page is started before the default back handling, which closes this screen.
        startActivity(new Intent(this, MainPageActivity.class));
        super.onBackPressed();
    }
}
