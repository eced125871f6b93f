/*
 * Feeds a list of Bank objects to a spinner or list. The count comes from the list, an item is the
 * Bank itself, and its id is its position. getView reuses a recycled row when it is given one and
 * inflates a new row otherwise. It then fills the logo from the bank's drawable resource id and
 * the text from its name.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.models.Bank;

import java.util.ArrayList;

/**
 * 银行选择下拉框的adapter：每行显示银行标志和名称，getItem返回Bank。
 * BaseAdapter is a SpinnerAdapter; the drop-down rows are the same as the shown row.
 */
public class BankListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Bank> banks;

    public BankListAdapter(Context context, ArrayList<Bank> banks) {
        this.context = context;
        this.banks = banks;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are asked for; getItem and getView index the
        // list directly.
        return banks != null ? banks.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return banks.get(position);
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
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_bank_list_item, null);
        }
        ImageView ivBankLogo = (ImageView) convertView.findViewById(R.id.iv_bank_logo);
        TextView tvBankName = (TextView) convertView.findViewById(R.id.tv_bank_name);

        Bank bank = banks.get(position);
        // Both views are set on every call, so a recycled row never keeps the previous bank's logo
        // or name.
        ivBankLogo.setImageDrawable(context.getResources().getDrawable(bank.logoResourceId));
        tvBankName.setText(bank.name);
        return convertView;
    }
}
