/*
 * Binds each PaybackHistoryItem to a reused or newly inflated row, showing its timestamp formatted
 * to the minute and its detail text. Item ids are list positions.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.models.PaybackHistoryItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 还款记录列表：每行显示时间和说明。
 */
public class PaybackHistoryListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<PaybackHistoryItem> paybackHistoryItems;
    /**
     * Formats in the device's default locale and time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public PaybackHistoryListAdapter(Context context, ArrayList<PaybackHistoryItem> paybackHistoryItems) {
        this.context = context;
        this.paybackHistoryItems = paybackHistoryItems;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are asked for.
        return paybackHistoryItems != null ? paybackHistoryItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return paybackHistoryItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so layout_ attributes on the item layout's root are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_payback_history_item, null);
        }
        TextView tvTime = (TextView) convertView.findViewById(R.id.tv_payback_history_time);
        TextView tvDetail = (TextView) convertView.findViewById(R.id.tv_payback_history_detail);

        PaybackHistoryItem item = paybackHistoryItems.get(position);
        // timestampInMillis is read as milliseconds since the epoch. Example: 60000 is one minute
        // after it, shown in the device's time zone.
        tvTime.setText(dateFormat.format(new Date(item.timestampInMillis)));
        tvDetail.setText(item.detail);
        return convertView;
    }
}
