/*
 * Lists payback history entries. getPaybackHistory builds three fixed in-code items, each a long
 * value with a message, and a PaybackHistoryListAdapter binds them to the ListView.
 */
package com.obnovan.MiaAndroid.activities;

import android.os.Bundle;
import android.widget.ListView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.models.PaybackHistoryItem;
import com.obnovan.MiaAndroid.resources.PaybackHistoryListAdapter;

import java.util.ArrayList;

public class PaybackHistoryActivity extends MiaBaseActivity {

	private ListView lvPaybackHistory;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.layout_payback_history);
		// Must run before setAdapter, since it assigns lvPaybackHistory.
		initViews();
		final ArrayList<PaybackHistoryItem> paybackHistoryItems = getPaybackHistory();
		final PaybackHistoryListAdapter adapter = new PaybackHistoryListAdapter(this, paybackHistoryItems);
		lvPaybackHistory.setAdapter(adapter);
	}
	
	private void initViews() {
		lvPaybackHistory = (ListView) findViewById(R.id.lv_payback_history);
	}

	/**
	 * Each call returns a new list, ordered by descending long value.
	 */
	ArrayList<PaybackHistoryItem> getPaybackHistory() {
		final ArrayList<PaybackHistoryItem> result = new ArrayList<PaybackHistoryItem>();
		result.add(new PaybackHistoryItem(
				1418011974000L, "借款逾期，示例平台准备通过法律途径对张三进行债务追讨"));
		result.add(new PaybackHistoryItem(
				1417925574000L, "借款到期，示例平台已经通过短信通知张三还款"));
		result.add(new PaybackHistoryItem(
				1417752774000L, "借款还有2天到期，示例平台已经通过短信通知张三准备还款"));
		return result;
	}
}
