/*
 * Drives a list with two kinds of rows: when operation activities exist, a single card at the top
 * shows all of them, and every other row shows one loan request. getItemViewType picks the kind
 * from the position, and getViewTypeCount tells the ListView there are two kinds, so recycled rows
 * come back matched by kind. getView inflates or reuses a row and caches its card in a view holder
 * stored as the view's tag. Loan request positions shift down by one when the activity card is
 * present.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.models.response.OperationActivity;

import java.util.List;

public class LoanInfoCardListAdapter extends BaseAdapter {
    /**
     * Caches the card found in an activity row, so a reused row skips findViewById.
     */
    public class OperationActivityViewHolder {
        OperationActivityCardView operationActivityCardView;
    }

    public class LoanRequestViewHolder {
        LoanInfoCardView loanInfoCardView;
    }

    /**
     * Type ids must stay within 0 to getViewTypeCount() - 1, because the ListView uses them to
     * index its recycled-view pools.
     */
    public static final int ITEM_TYPE_OPERATION_ACTIVITY = 0;
    public static final int ITEM_TYPE_LOAN_REQUEST = 1;

    /**
     * Must equal the number of type ids above.
     */
    public final int ITEM_VIEW_TYPE_COUNT = 2;

    private Context context;
    private List<OperationActivity> operationActivities;
    private List<LoanRequest> loanRequests;

    public LoanInfoCardListAdapter(Context context,
                                   List<OperationActivity> operationActivityList,
                                   List<LoanRequest> loanRequestList) {
        this.context = context;
        operationActivities = operationActivityList;
        loanRequests = loanRequestList;
    }

    @Override
    public int getCount() {
        // The activity card adds a row only when the loan list is non-null: 2 activities and 5
        // requests give 6 rows, no activities give 5, and a null loan list gives 0 even with
        // activities.
        return hasOperationActivity() && loanRequests != null ?
                loanRequests.size() + 1 : loanRequests != null ? loanRequests.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return new Object();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemType = getItemViewType(position);
        switch (itemType) {
            case ITEM_TYPE_OPERATION_ACTIVITY:
                OperationActivityViewHolder operationActivityHolder = null;
                if (convertView == null) {
                    operationActivityHolder = new OperationActivityViewHolder();
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.layout_operation_activity_list_item,null);
                    operationActivityHolder.operationActivityCardView =
                            (OperationActivityCardView) convertView.findViewById(R.id.oacv_operation_activity_card);
                    convertView.setTag(operationActivityHolder);
                } else {
                    // The tag was set when the view was inflated. Because views are recycled per
                    // type, a reused view here always holds an OperationActivityViewHolder.
                    operationActivityHolder = (OperationActivityViewHolder)convertView.getTag();
                }

                // The whole activity list goes into the one card, not one activity per row.
                operationActivityHolder.operationActivityCardView.fillViewData(operationActivities);
                break;
            case ITEM_TYPE_LOAN_REQUEST:
                LoanRequestViewHolder loanRequestHolder = null;
                if (convertView == null) {
                    loanRequestHolder = new LoanRequestViewHolder();
                    convertView = LayoutInflater.from(context).inflate(
                            R.layout.layout_loan_info_list_item,null);
                    loanRequestHolder.loanInfoCardView =
                            (LoanInfoCardView) convertView.findViewById(R.id.licv_loan_info_card);
                    convertView.setTag(loanRequestHolder);
                } else {
                    loanRequestHolder = (LoanRequestViewHolder)convertView.getTag();
                }

                // The operation activity card takes the first position when present
                if (hasOperationActivity()) {
                    // Subtracting one skips the activity card at position 0: position 3 reads
                    // loanRequests.get(2).
                    loanRequestHolder.loanInfoCardView.fillViewData(loanRequests.get(position - 1));
                } else {
                    loanRequestHolder.loanInfoCardView.fillViewData(loanRequests.get(position));
                }
                break;
            default:
                Logger.getLogger().e("Unhandled view item type: " + getItemViewType(position));
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the activity card only when activities exist; every other position is a
        // loan row.
        return hasOperationActivity() && position == 0 ? ITEM_TYPE_OPERATION_ACTIVITY : ITEM_TYPE_LOAN_REQUEST;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }

    private boolean hasOperationActivity() {
        // A null list and an empty list both mean no activity card.
        return operationActivities != null && operationActivities.size() > 0;
    }
}
