/*
 * Lists the user's overdue borrowings, rebuilt from MiaApplication.userSession.loanRequests on
 * every resume. The activity closes itself when no loan qualifies. Tapping a card finds that
 * request's index in the full session list and passes the index to LoanDetailActivity. The list's
 * scroll position is saved before leaving and restored after the adapter is rebuilt.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.models.LoanRelationType;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.models.LoanStatus;
import com.obnovan.MiaAndroid.resources.MyLoanInfoCardListAdapter;
import com.obnovan.MiaAndroid.resources.XListView.XListView;

import java.util.ArrayList;

/** 逾期的借款 */
public class OverdueLoansActivity extends MiaBaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Replaced with a new list on each resume, so it always reflects the current session data.
     */
    private ArrayList<LoanRequest> overdueLoanRequests;

    private XListView xlvOverdueLoans;
    private MyLoanInfoCardListAdapter myLoanInfoCardListAdapter;
    /**
     * Scroll state captured in onItemClick and reapplied in setLoanOverdueListAdapter.
     */
    private Parcelable saveInstanceStateParcelable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_my_money_list);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The data must be built before the adapter, which wraps this list.
        initOverdueLoanRequestData();
        setLoanOverdueListAdapter();
    }

    private void setLoanOverdueListAdapter() {
        myLoanInfoCardListAdapter = new MyLoanInfoCardListAdapter(this, overdueLoanRequests);
        xlvOverdueLoans.setAdapter(myLoanInfoCardListAdapter);
        // Restored after the new adapter is set, because setting an adapter resets the scroll
        // position.
        if (saveInstanceStateParcelable != null) {
            xlvOverdueLoans.onRestoreInstanceState(saveInstanceStateParcelable);
        }
    }

    /** 初始化逾期的借款 */
    private void initOverdueLoanRequestData() {
        this.overdueLoanRequests = new ArrayList<LoanRequest>();
        for (LoanRequest loanRequest : MiaApplication.userSession.loanRequests) {
            // Null entries are logged and skipped rather than failing the loop.
            if (loanRequest == null) {
                Logger.getLogger().e("预期借款取到的借款请求为空!");
                continue;
            }
            // 借款为逾期状态，或为WITHDRAWN状态且remainingDebtDays<=0
            if (loanRequest.loanRelationType == LoanRelationType.BORROWER
                    && (loanRequest.loanStatus == LoanStatus.OVERDUE || loanRequest.loanStatus == LoanStatus.WITHDRAWN
                            && loanRequest.remainingDebtDays <= 0)) {
                // Because && binds tighter than ||, a BORROWER loan qualifies if it is OVERDUE, or
                // WITHDRAWN with remainingDebtDays <= 0; WITHDRAWN with 0 days is listed,
                // WITHDRAWN with 3 days is not, and any LENDER loan is never listed.
                overdueLoanRequests.add(loanRequest);
            }
        }
        if (overdueLoanRequests.size() == 0) {
            // With nothing to show, the screen closes; onResume still goes on to attach an adapter
            // to the empty list.
            this.finish();
        }
    }

    private void initView() {
        xlvOverdueLoans = (XListView) findViewById(R.id.xlv_my_money);
        xlvOverdueLoans.setPullLoadEnable(false);
        xlvOverdueLoans.setPullRefreshEnable(false);
        // Set once here; later adapter swaps do not affect it.
        xlvOverdueLoans.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LoanRequest loanRequest = (LoanRequest) parent.getAdapter().getItem(position);
        Intent intent = new Intent(this, LoanDetailActivity.class);

        // 通过index获取到从userSession中实际使用的loanRequest对象
        int index = 0;
        // Searches by id, because the detail screen needs the position in the full session list,
        // not in the filtered overdue list.
        for (; index < MiaApplication.userSession.loanRequests.size(); ++index) {
            if (MiaApplication.userSession.loanRequests.get(index).id.equals(loanRequest.id)) {
                break;
            }
        }
        // No match was found, so the tap is only logged.
        if (index == MiaApplication.userSession.loanRequests.size()) {
            Logger.getLogger().e("找不到借款请求id=" + loanRequest.id);
        } else {
            // Captured just before leaving, so the next onResume can return the list to this spot.
            saveInstanceStateParcelable = xlvOverdueLoans.onSaveInstanceState();
            intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST_POSITION, index);
            this.startActivity(intent);
        }
    }
}
