/*
 * Summarizes one loan request: the amount, the yearly interest as a percentage, the payback date
 * and the number of distinct lenders. init inflates the layout into this view and caches the four
 * text views. fillViewData formats the request's fields into them. For a borrower who has lenders,
 * it also turns the lender count into a blue link that opens FundDetailActivity with the whole
 * request.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.activities.FundDetailActivity;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.models.LoanRelationType;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.models.response.OrderResponse;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

public class LoanDetailView extends LinearLayout {
    private TextView tvRequestAmount;
    private TextView tvYearlyInterest;
    private TextView tvLoanDuration;
    private TextView tvNumberOfInvestors;

    public LoanDetailView(Context context) {
        super(context);
        init(context);
    }

    public LoanDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoanDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Called by every constructor; it must run before fillViewData, which uses the cached views.
     */
    public void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_loan_detail, this);
        tvRequestAmount = (TextView)findViewById(R.id.tv_request_amount);
        tvYearlyInterest = (TextView)findViewById(R.id.tv_yearly_interest);
        tvLoanDuration = (TextView)findViewById(R.id.tv_loan_duration);
        tvNumberOfInvestors = (TextView)findViewById(R.id.tv_number_of_investors);
    }

    public void fillViewData(@NonNull final LoanRequest loanRequest) {
        // intValue truncates toward zero, so 1500.75 shows as 1500 followed by the unit suffix.
        tvRequestAmount.setText(Double.valueOf(loanRequest.requestAmount).intValue() + "元");
        // The interest is a fraction scaled to a percent with two decimals: 0.085 × 100 gives
        // "8.50%". The format follows the default locale.
        String yearlyInterest = String.format("%.02f", Double.valueOf(loanRequest.yearlyInterest) * 100) + "%";
        tvYearlyInterest.setText(yearlyInterest);
        Calendar paybackDateCalendar = Calendar.getInstance();
        // Calendar.getInstance uses the device's default time zone, so the date is shown in local
        // time.
        paybackDateCalendar.setTimeInMillis(loanRequest.paybackTimestamp);
        // MONTH is zero-based, hence the + 1. No part is zero-padded, so month index 2 and day 5
        // give ".../3/5".
        String paybackDate =
                paybackDateCalendar.get(Calendar.YEAR) + "/" +
                        (paybackDateCalendar.get(Calendar.MONTH) + 1)+ "/" +
                        paybackDateCalendar.get(Calendar.DAY_OF_MONTH);
        tvLoanDuration.setText(paybackDate);
        // The TreeSet drops repeated lenders: events from lenders 7, 7 and 9 count as 2.
        // fundEvents must be non-null.
        Set<Long> uniqueLenderIds = new TreeSet<Long>();
        for (OrderResponse.FundEvent fundEvent : loanRequest.fundEvents) {
            uniqueLenderIds.add(fundEvent.lenderId);
        }
        tvNumberOfInvestors.setText(uniqueLenderIds.size() + "人参投");

        // Only the borrower's view with at least one lender gets the colored, clickable count;
        // other views are left as set earlier.
        if (loanRequest.loanRelationType == LoanRelationType.BORROWER) {
            if (uniqueLenderIds.size() != 0) {
                tvNumberOfInvestors.setTextColor(getContext()
                        .getResources().getColor(R.color.obnovan_blue));
                tvNumberOfInvestors.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), FundDetailActivity.class);
                        // The whole request travels as an intent extra, so FundDetailActivity gets
                        // the same fund events counted here.
                        intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST, loanRequest);
                        getContext().startActivity(intent);
                    }
                });
            }
        }
    }
}
