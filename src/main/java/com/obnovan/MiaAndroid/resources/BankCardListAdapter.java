/*
 * Supplies list rows that show each bank account's bank logo, bank name and the last four
 * characters of its card number, taken from the list given at construction. getView fills a
 * recycled or newly inflated row by position. setBankCardListHeightBasedOnChildren calls getView
 * for every position to measure each row, so a ListView can be sized to show all rows at once.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.models.BankAccount;

import java.util.List;

public class BankCardListAdapter extends BaseAdapter {
    private Context context;
    private List<BankAccount> bankAccounts;

    public BankCardListAdapter(Context context, List<BankAccount> bankAccounts) {
        this.context = context;
        this.bankAccounts = bankAccounts;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of failing.
        return bankAccounts != null ? bankAccounts.size() : 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public Object getItem(int position) {
        return bankAccounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled row is offered; a recycled row already holds
        // the three child views and is simply refilled below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_bank_card_item,null);
        }
        ImageView bankLogo = (ImageView)convertView.findViewById(R.id.iv_bank_logo);
        TextView bankName = (TextView)convertView.findViewById(R.id.tv_bank_name);
        TextView bankNumber = (TextView)convertView.findViewById(R.id.tv_bank_card_number_suffix);

        BankAccount bankAccount = bankAccounts.get(index);
        bankLogo.setImageDrawable(context.getResources().getDrawable(bankAccount.bank.logoResourceId));
        bankName.setText(bankAccount.bank.name);
        // The card number must be non-null. If it is longer than four characters, only the last
        // four are kept: "6222021234567890" (length 16) gives substring(12) = "7890". A number of
        // four characters or fewer is shown whole after the prefix.
        if (bankAccount.cardNumber.length() > 4) {
            bankNumber.setText("尾号" + bankAccount.cardNumber.substring(bankAccount.cardNumber.length() - 4));
        } else {
            bankNumber.setText("尾号" + bankAccount.cardNumber);
        }
        return convertView;
    }

    /**
     * Sets the list's height to the sum of all row heights plus the dividers between them, so
     * every row fits without scrolling; a null list returns early, and the list must already have
     * layout params.
     */
    public void setBankCardListHeightBasedOnChildren(ListView bankCardList) {
        int totalHeight = 0;
        if (bankCardList == null) {
            return;
        }

        for (int i = 0; i < getCount(); ++i) {
            // A null convertView forces a fresh row for each position, so measurement does not
            // depend on rows already on screen.
            View listItem = getView(i, null, bankCardList);
            listItem.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height with
            // no limit from a parent.
            listItem.measure(0,0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = bankCardList.getLayoutParams();
        // Dividers sit only between rows: three rows of 100 px with a 2 px divider give 300 + 2 ×
        // 2 = 304, and an empty list gives max(-1, 0) = 0 dividers and height 0.
        params.height = totalHeight
                + (bankCardList.getDividerHeight() * Math.max(getCount() - 1, 0));
        bankCardList.setLayoutParams(params);
    }
}
