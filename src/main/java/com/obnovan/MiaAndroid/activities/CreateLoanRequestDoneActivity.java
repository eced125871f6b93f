/*
 * Final screen after a loan request is created, showing step 3 of the process view and two buttons
 * that both open LoanDetailActivity, with or without its share dialog, and then finish. The
 * request arrives as a serialized Intent extra, and its id is matched against the session's
 * loanRequests because LoanDetailActivity is handed a list position rather than the object. Back
 * instead returns to MainPageActivity. Each way out records a MobclickAgent event and passes the
 * new-request flag.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.UmengEvent;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.resources.LoanRequestProcessView;
import com.umeng.analytics.MobclickAgent;

public class CreateLoanRequestDoneActivity extends MiaBaseActivity implements View.OnClickListener {

    LoanRequestProcessView loanRequestProcessView;

    private Button btnLoanRequestDone;
    private Button btnInviteMoreFriends;

    private LoanRequest loanRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_create_loan_request_done);

        // Without a LoanRequest extra the buttons get no listeners, so only Back leaves the
        // screen.
        if (this.getIntents()) {
            this.initView();
            this.setOnClickListener();
        }
    }

    private boolean getIntents() {
        // 获取借款请求对象
        this.loanRequest = (LoanRequest) this.getIntent().getSerializableExtra(Constants.INTENT_KEY_LOAN_REQUEST);
        if (this.loanRequest == null) {
            // 没有获取到借款请求对象，错误
            Logger.getLogger().e("loanRequest = null!");
            return false;
        }
        return true;
    }

    private void initView() {
        this.btnLoanRequestDone = (Button) this.findViewById(R.id.btn_loan_request_done);
        this.btnInviteMoreFriends = (Button) this.findViewById(R.id.btn_invite_more_friends);

        this.loanRequestProcessView = (LoanRequestProcessView) this.findViewById(R.id.lrpv_loan_request_process);
        this.loanRequestProcessView.setProcessStep(3);
    }

    private void setOnClickListener() {
        this.btnLoanRequestDone.setOnClickListener(this);
        this.btnInviteMoreFriends.setOnClickListener(this);
    }

    private void jumpToLoanDetail(boolean showShareDialog) {
        int index;
        // Linear search by id; when nothing matches, the loop ends with index equal to the list
        // size, which the next check treats as not found.
        for (index = 0; index < MiaApplication.userSession.loanRequests.size(); index++) {
            if (MiaApplication.userSession.loanRequests.get(index).id.equals(this.loanRequest.id))
                break;
        }
        if (index == MiaApplication.userSession.loanRequests.size()) {
            // 没找到
            Logger.getLogger().e("找不到借款请求index=" + index);
        } else {
            // 找到啦，开始跳转
            Intent intent = new Intent(this, LoanDetailActivity.class);
            intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST_POSITION, index);
            // The flag makes the detail screen show its share dialog; it is true only for the
            // invite-more-friends button.
            intent.putExtra(Constants.INTENT_KEY_LOAN_DETAIL_SHOW_SHARE_DIALOG, showShareDialog);
            intent.putExtra(Constants.INTENT_KEY_NEW_LOAN_REQUEST, true);
            this.startActivity(intent);
        }
    }

    // 返回首页
    private void jumpToMainPage() {
        Intent intent = new Intent(this, MainPageActivity.class);
        intent.putExtra(Constants.INTENT_KEY_NEW_LOAN_REQUEST, true);
        this.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        MobclickAgent.onEvent(this, UmengEvent.BorrowBacktoHomeOnDone);
        jumpToMainPage();
        // finish removes this screen so Back from the main page does not return to it.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_loan_request_done:
                // 点击“完成”
                MobclickAgent.onEvent(this, UmengEvent.BorrowFinishOnDone);
                jumpToLoanDetail(false);
                // finish runs whether or not a matching request was found and the detail screen
                // opened.
                finish();
                break;
            case R.id.btn_invite_more_friends:
                // 点击“通知更多朋友”
                MobclickAgent.onEvent(this, UmengEvent.BorrowSendMoreOnDone);
                jumpToLoanDetail(true);
                finish();
                break;
            default:
                break;
        }
    }
}
