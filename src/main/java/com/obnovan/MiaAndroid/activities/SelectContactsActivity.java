/*
 * Lets the user pick phone contacts for a loan request. Contacts are loaded and sorted into a
 * checkbox list. Tapping a row toggles its isSelected flag and adds the contact to
 * contactsSelected or removes it; that list feeds a horizontal strip and a count label. Tapping a
 * strip item deselects it again. A letter side bar jumps through the list, and a search field in a
 * custom action bar swaps in a filtered adapter. Done passes the selection to the SMS screen for a
 * result, and result code 1 closes this picker as well. The two listeners must keep
 * contactsSelected, numberOfFriendsSelected and each contact's isSelected flag in step.
 */
package com.obnovan.MiaAndroid.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.DeviceInfo;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.infrastructure.UmengEvent;
import com.obnovan.MiaAndroid.models.Contact;
import com.obnovan.MiaAndroid.resources.ClearableEditText;
import com.obnovan.MiaAndroid.resources.ContactListAdapter;
import com.obnovan.MiaAndroid.resources.ContactListSideBar;
import com.obnovan.MiaAndroid.resources.HorizontalListView;
import com.obnovan.MiaAndroid.resources.SelectedContactListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;

public class SelectContactsActivity extends MiaBaseActivity implements View.OnClickListener {

    private TextView tvNumberOfFriendsSelected;
    private HorizontalListView hlvSelectedContacts;
    private ListView lvContactList;
    private TextView tvHintDialog;
    private ContactListSideBar sbContactListSideBar;

    private ImageView ivFakeHomeAsUp;
    private ClearableEditText cetQueryContact;
    private TextView tvDone;

    private ArrayList<Contact> contactsToSelect;
    /**
     * The same list instance is handed to selectedContactListAdapter, so changing it and then
     * calling notifyDataSetChanged updates the strip.
     */
    private ArrayList<Contact> contactsSelected;

    /**
     * Mirrors contactsSelected.size(); every add or remove in the listeners also changes this
     * counter.
     */
    private int numberOfFriendsSelected = 0;

    private SelectedContactListAdapter selectedContactListAdapter;
    /**
     * The search watcher replaces this adapter on every text change, so side bar jumps and strip
     * removals use whichever list is shown at that moment.
     */
    private ContactListAdapter contactListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_select_contacts);

        initViews();
    }

    private void initViews() {
        tvNumberOfFriendsSelected = (TextView) findViewById(R.id.tv_number_of_friends_selected);
        hlvSelectedContacts = (HorizontalListView) findViewById(R.id.hlv_selected_contacts);
        lvContactList = (ListView) findViewById(R.id.lv_contact_list);
        tvHintDialog = (TextView) findViewById(R.id.tv_hint_dialog);
        sbContactListSideBar = (ContactListSideBar) findViewById(R.id.sb_contact_list_side_bar);

        contactsToSelect = DeviceInfo.getPhoneContacts(this);
        // Sorted by Contact's own compareTo, so list positions, and therefore side bar targets,
        // follow that ordering.
        Collections.sort(contactsToSelect);
        contactListAdapter = new ContactListAdapter(this, contactsToSelect);
        lvContactList.setAdapter(contactListAdapter);

        contactsSelected = new ArrayList<>();
        selectedContactListAdapter = new SelectedContactListAdapter(this, contactsSelected);
        hlvSelectedContacts.setAdapter(selectedContactListAdapter);

        setOnItemClickListener();
        sbContactListSideBar.setTvHintDialog(tvHintDialog);
        sbContactListSideBar.setOnTouchingLetterChangedListener(new ContactListSideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String section) {
                // The touched letter is lowercased before lookup, so touching "B" looks up 'b'. A
                // result of -1 means there is no such section, and the list is left where it is.
                int position = contactListAdapter.getPositionForSection(section.toLowerCase().charAt(0));
                if (position != -1)
                    lvContactList.setSelection(position);
            }
        });
    }

    private void setOnItemClickListener() {
        hlvSelectedContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Strip items are the same Contact objects that were added from the main list, so
                // clearing isSelected here is seen by that list too.
                Contact contactToRemove = (Contact) parent.getAdapter().getItem(position);
                // 选中联系人取消选择
                contactToRemove.isSelected = false;
                // Scans every row of the current adapter for a matching id and sets that row's
                // icon to unselected, whether the row is on screen or freshly built.
                for (int i = 0; i < contactListAdapter.getCount(); i++) {
                    if (contactToRemove.id.longValue() == contactListAdapter.getItemId(i)) {
                        ImageView ivContactCheckBox = (ImageView) getViewByPosition(i, lvContactList).findViewById(R.id.iv_contact_checkbox);
                        ivContactCheckBox.setImageDrawable(getResources().getDrawable(R.drawable.contact_unselected));
                    }
                }

                contactsSelected.remove(contactToRemove);
                numberOfFriendsSelected--;
                // The scroll position is read before notifyDataSetChanged so it can be restored
                // after the strip shrinks; removing the first item scrolls back to the start.
                int firstVisibleItem = hlvSelectedContacts.getFirstVisiblePosition();
                selectedContactListAdapter.notifyDataSetChanged();
                if (numberOfFriendsSelected == 0)
                    tvNumberOfFriendsSelected.setVisibility(View.INVISIBLE);
                else {
                    tvNumberOfFriendsSelected.setText(String.valueOf(numberOfFriendsSelected));
                    if (position == 0)
                        hlvSelectedContacts.setSelection(0);
                    else {
                        hlvSelectedContacts.setSelection(firstVisibleItem);
                    }
                }
            }
        });

        lvContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact clickedContact = (Contact) parent.getAdapter().getItem(position);

                // The tapped row's own view is passed in, so its checkbox is updated directly
                // without looking the row up.
                clickedContact.isSelected = !clickedContact.isSelected;
                ImageView ivContactCheckBox = (ImageView) view.findViewById(R.id.iv_contact_checkbox);
                ivContactCheckBox.setImageDrawable(
                        getResources().getDrawable(clickedContact.isSelected ? R.drawable.contact_selected : R.drawable.contact_unselected));
                if (clickedContact.isSelected) {
                    contactsSelected.add(clickedContact);
                    numberOfFriendsSelected++;
                    tvNumberOfFriendsSelected.setVisibility(View.VISIBLE);
                } else {
                    contactsSelected.remove(clickedContact);
                    numberOfFriendsSelected--;
                    if (numberOfFriendsSelected == 0)
                        tvNumberOfFriendsSelected.setVisibility(View.INVISIBLE);
                }
                selectedContactListAdapter.notifyDataSetChanged();
                // Posted so the scroll runs after the strip has handled the data change. It
                // scrolls to the last item: with 3 selected it selects index 2.
                hlvSelectedContacts.post(new Runnable() {
                    @Override
                    public void run() {
                        hlvSelectedContacts.setSelection(numberOfFriendsSelected - 1);
                    }
                });
                // The count text is set even when it reaches 0, while the label is hidden.
                tvNumberOfFriendsSelected.setText(String.valueOf(numberOfFriendsSelected));
            }
        });
    }

    // Returns the on-screen row view, or a freshly built one if the row is not visible
    private View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        // Example: first visible position 10 with 6 children gives last 15. Position 12 maps to
        // child 2, while position 20 goes to the adapter with a null convertView, which builds a
        // view not attached to the list.
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getActionBar();
        // The search field, back icon and done button live in this inflated view, so they exist
        // only after the options menu is created, which happens after onCreate has filled
        // contactsToSelect.
        View customActionbarView = LayoutInflater.from(this).inflate(R.layout.layout_select_contacts_actionbar, null);
        ivFakeHomeAsUp = (ImageView) customActionbarView.findViewById(R.id.iv_fake_home_as_up);
        cetQueryContact = (ClearableEditText) customActionbarView.findViewById(R.id.cet_query_contact);
        tvDone = (TextView) customActionbarView.findViewById(R.id.tv_done);

        ivFakeHomeAsUp.setOnClickListener(this);
        // The watcher always filters the full contactsToSelect list, not the previous filtered
        // result.
        SearchContactQueryWatcher searchContactQueryWatcher = new SearchContactQueryWatcher(contactsToSelect, lvContactList);
        cetQueryContact.addTextChangedListener(searchContactQueryWatcher);
        tvDone.setOnClickListener(this);

        // set ActionBar
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customActionbarView);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_fake_home_as_up:
                onBackPressed();
                break;

            case R.id.tv_done:
                // With nothing selected, an alert is shown and the screen stays.
                if (contactsSelected.size() == 0)
                    MiaCommon.showAlertDialog("请选择联系人", this);
                else {
                    MobclickAgent.onEvent(this, UmengEvent.SubmitOnSelectFriends);
                    jumpToSendLoanRequestSms();
                }
                break;

            default:
                break;
        }
    }

    private void jumpToSendLoanRequestSms() {
        Intent intent = new Intent(this, SendLoanRequestSmsActivity.class);
        // The ArrayList travels as a Serializable extra, so every Contact in it must be
        // serializable when the intent is built.
        intent.putExtra(Constants.INTENT_KEY_CONTACTS, contactsSelected);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // onActivityResult ignores the request code. Result code 1 from the SMS screen also
        // finishes this picker, while RESULT_OK (-1) and RESULT_CANCELED (0) leave it open.
        if (resultCode == 1) {
            finish();
        }
    }

    /**
     * Rebuilds the visible contact list on each keystroke; the before and after callbacks are left
     * empty.
     */
    private class SearchContactQueryWatcher implements TextWatcher {
        private ArrayList<Contact> allContacts;
        private ListView lvFilteredContactList;

        private SearchContactQueryWatcher(ArrayList<Contact> allContacts, ListView lvContactList) {
            this.allContacts = allContacts;
            this.lvFilteredContactList = lvContactList;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (allContacts != null && lvFilteredContactList != null) {
                ArrayList<Contact> filteredContacts = new ArrayList<>();
                // A contact matches if its name or acronym contains the lowercased query, or its
                // pinyin starts with it; pinyin itself is not lowercased. An empty query matches
                // every contact, which restores the full list.
                String queryString = s.toString().toLowerCase();

                for (Contact contact : allContacts)
                    // 搜索条件可以是"姓名"／"拼音简写"的任一部分
                    if (contact.name.toLowerCase().contains(queryString) ||
                            contact.acronym.toLowerCase().contains(queryString) ||
                            contact.pinyin.startsWith(queryString))
                        filteredContacts.add(contact);

                // Reassigns the activity's shared adapter field, not a local one, so later side
                // bar lookups and strip removals see the filtered rows.
                contactListAdapter = new ContactListAdapter(SelectContactsActivity.this, filteredContacts);
                lvFilteredContactList.setAdapter(contactListAdapter);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
