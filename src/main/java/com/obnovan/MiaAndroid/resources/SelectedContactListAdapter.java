/*
 * Adapts a list of selected contacts for an AdapterView, rendering each as its name followed by a
 * comma except the last, so the rows read as one comma-separated list.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.models.Contact;

import java.util.ArrayList;

public class SelectedContactListAdapter extends BaseAdapter {
	protected Context context;
	protected ArrayList<Contact> selectedContacts;
	
	public SelectedContactListAdapter(Context context, ArrayList<Contact> selectedContacts) {
		super();

		this.context = context;
		this.selectedContacts = selectedContacts;
	}

	@Override
	public int getCount() {
		return selectedContacts != null ? selectedContacts.size() : 0;
	}

	@Override
	public Object getItem(int i) {
		return selectedContacts.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The contact's own id is the row id, not its position.
		return selectedContacts.get(i).id;
	}

	@Override
	public View getView(int i, View v, ViewGroup vg) {

		if (v == null) {
			// Inflated without a parent, so the layout's root parameters are not applied; recycled
			// views are reused and their text is reset below.
			v = LayoutInflater.from(context).inflate(R.layout.layout_selected_contact, null);
		}

		TextView tvSelectedContactName = (TextView) v.findViewById(R.id.tv_selected_contact_name);
		tvSelectedContactName.setText(selectedContacts.get(i).name); // 设置姓名
		
		// 不为最后一个, 添加逗号
		if (i != getCount() - 1) {
			// setText above replaces the old text first, so a recycled view never gets two commas;
			// e.g. three contacts read "A,", "B,", "C".
			tvSelectedContactName.append(",");
		}

		return v;
	}
}
