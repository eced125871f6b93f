package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.models.Contact;

import java.util.ArrayList;

/**
 * 联系人列表：每行显示姓名、号码和勾选状态。
 * The contacts must be sorted by acronym; a row whose first letter differs from the row above
 * also shows that letter as a section title. Item ids are the contacts' ids.
 */
public class ContactListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Contact> contacts;

    public ContactListAdapter(Context context, ArrayList<Contact> contacts) {
        this.context = context;
        this.contacts = contacts;
    }

    @Override
    public int getCount() {
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return contacts.get(position).id;
    }

    /** The first letter of the contact's acronym: 'a'..'z', or '#' for other names. */
    private char getSectionForPosition(int position) {
        String acronym = contacts.get(position).acronym;
        return acronym == null || acronym.isEmpty() ? '#' : acronym.charAt(0);
    }

    /**
     * Returns the first row whose acronym starts with section (a lower-case letter or '#'), or -1
     * when there is none.
     */
    public int getPositionForSection(char section) {
        for (int i = 0; i < getCount(); i++) {
            if (getSectionForPosition(i) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_contact_list_item, null);
        }
        TextView tvCatalog = (TextView) convertView.findViewById(R.id.tv_contact_catalog);
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_contact_name);
        TextView tvPhoneNumber = (TextView) convertView.findViewById(R.id.tv_contact_phone_number);
        ImageView ivCheckBox = (ImageView) convertView.findViewById(R.id.iv_contact_checkbox);

        Contact contact = contacts.get(position);
        char section = getSectionForPosition(position);
        // 本字母的第一个联系人显示分组标题
        if (position == 0 || getSectionForPosition(position - 1) != section) {
            tvCatalog.setVisibility(View.VISIBLE);
            tvCatalog.setText(String.valueOf(Character.toUpperCase(section)));
        } else {
            tvCatalog.setVisibility(View.GONE);
        }
        tvName.setText(contact.name);
        tvPhoneNumber.setText(contact.phoneNumber);
        ivCheckBox.setImageDrawable(context.getResources().getDrawable(
                Boolean.TRUE.equals(contact.isSelected) ? R.drawable.contact_selected : R.drawable.contact_unselected));
        return convertView;
    }
}
