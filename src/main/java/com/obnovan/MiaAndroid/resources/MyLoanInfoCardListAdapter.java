/*
 * Backs a list of loan cards. Each row is a MyLoanAndInvestmentCardInfoView, created once per
 * recycled slot and refilled from the LoanRequest at its position. The list is kept by reference,
 * not copied.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnovan.MiaAndroid.models.LoanRequest;

import java.util.List;

public class MyLoanInfoCardListAdapter extends BaseAdapter {

    private Context context;
    private List<LoanRequest> loanRequests;    // 卡片的数据

    public MyLoanInfoCardListAdapter(Context context, List<LoanRequest> loanRequests) {
        this.context = context;
        this.loanRequests = loanRequests;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return loanRequests != null ? loanRequests.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return loanRequests.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is; the cast below assumes every row view was created here.
        if (convertView == null) {
            convertView = new MyLoanAndInvestmentCardInfoView(context);
        }

        LoanRequest loanRequest = loanRequests.get(position);
        MyLoanAndInvestmentCardInfoView loanInfoCardView = (MyLoanAndInvestmentCardInfoView) convertView;
        loanInfoCardView.fillViewData(loanRequest);

        return convertView;
    }
    
}
