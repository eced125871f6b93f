/*
 * Shows how much each lender contributed to one loan request, as a list with one row per lender
 * name. onCreate reads the LoanRequest from the intent and then setFundDetailList sums its fund
 * events by lender name. The totals go to the inner adapter as a list of map entries, and the
 * adapter turns each entry into a name and amount row. If the extra is missing, onCreate returns
 * before the list view is looked up, so only the bare layout appears.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.models.response.OrderResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 借款详情页
 */
public class FundDetailActivity extends MiaBaseActivity {

    private ListView lvFundDetail;
    private FundDetailListAdapter fundDetailListAdapter;

    /**
     * Set by getIntents, which onCreate calls before setFundDetailList. setFundDetailList reads
     * fundEvents from it and needs it to be non-null.
     */
    private LoanRequest loanRequest;    // 展示详情的借款请求对象

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_fund_detail);
        // Returning here skips findViewById and setFundDetailList, so lvFundDetail stays null and
        // nothing is listed. The activity itself stays open.
        if(!getIntents()) {
            return;
        }

        lvFundDetail = (ListView) findViewById(R.id.lv_fund_detail);
        setFundDetailList();
    }

    /**
     * 设置出资明细列表。
     */
    private void setFundDetailList() {
        // Keyed by lender name, so events that share a name merge into one row. Each event's
        // amount is cut to an int before it is added, so amounts of 100.7 and 50.6 give 100 + 50 =
        // 150, not 151.
        Map<String, Integer> fundDetailsMap = new HashMap<>();
        for(OrderResponse.FundEvent fundEvent : loanRequest.fundEvents) {
            if(fundDetailsMap.containsKey(fundEvent.lenderName)) {
                fundDetailsMap.put(fundEvent.lenderName, fundDetailsMap.get(fundEvent.lenderName) + Double.valueOf(fundEvent.amount).intValue());
            } else {
                fundDetailsMap.put(fundEvent.lenderName, Double.valueOf(fundEvent.amount).intValue());
            }
        }
        // The adapter needs access by position, so the entries are copied into a list. Their order
        // follows HashMap iteration, so the order of rows is not defined.
        List<Map.Entry<String, Integer>> fundDetailsList = new ArrayList<>();
        for(Map.Entry<String, Integer> entry : fundDetailsMap.entrySet()) {
            fundDetailsList.add(entry);
        }

        fundDetailListAdapter = new FundDetailListAdapter(this, fundDetailsList);
        lvFundDetail.setAdapter(fundDetailListAdapter);
    }

    /**
     * 获取跳转过来携带的对象。
     * @return : true=成功，false=失败。
     */
    protected boolean getIntents() {
        loanRequest = (LoanRequest) getIntent().getSerializableExtra(Constants.INTENT_KEY_LOAN_REQUEST);
        if (loanRequest == null) {
            Logger.getLogger().e("借款请求为空");
            return false;
        }
        return true;
    }

    /**
     * 出资列表的Adapter。
     */
    private class FundDetailListAdapter extends BaseAdapter {

        /**
         * Used only to get a LayoutInflater for the rows.
         */
        private Context context;
        private List<Map.Entry<String, Integer>> fundDetails;

        /**
         * 构造方法。
         * @param context    ：View必需。
         * @param fundDetails：出资明细map。
         */
        public FundDetailListAdapter(Context context, List<Map.Entry<String, Integer>> fundDetails) {
            this.context = context;
            this.fundDetails = fundDetails;
        }

        @Override
        public int getCount() {
            // A null list shows zero rows instead of throwing.
            return fundDetails != null ? fundDetails.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return fundDetails.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when there is no recycled view to reuse. Both TextViews are
            // set on every call, so a reused row never keeps the previous lender's values.
            if(convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_fund_detail_item, null);
            }
            TextView tvFunderName = (TextView) convertView.findViewById(R.id.tv_funder_name);
            TextView tvFundedAmount = (TextView) convertView.findViewById(R.id.tv_funded_amount);
            tvFunderName.setText(fundDetails.get(position).getKey());
            // The integer total sits between the currency sign and 元, so a total of 150 shows as
            // "￥150元".
            tvFundedAmount.setText("￥" + String.valueOf(fundDetails.get(position).getValue())+ "元");
            return convertView;
        }
    }
}
