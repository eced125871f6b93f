/*
 * Lets the user change one profile field, either by typing into a text field or by picking one
 * entry from a single-choice list, depending on the edit type of the ProfileKeyType passed in the
 * intent. onCreate reads the intent extras in getIntents, sets the action bar title, and then
 * initView shows only the control for that mode. A value is committed through the done menu item
 * in text mode or a row tap in list mode. Either way it posts a PROFILE_UPDATE request with the
 * key type's name and the new value, then finishes with RESULT_OK and an intent carrying the key
 * type and either the text or the tapped position.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.models.ProfileKeyType;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;

import java.util.ArrayList;

public class EditProfileActivity extends MiaBaseActivity implements AdapterView.OnItemClickListener, View.OnTouchListener {
    /**
     * Read from the intent in getIntents; its edit type picks the mode, and its toString() is the
     * key sent to the server.
     */
    private ProfileKeyType profileKeyType;
    //太长的词需要截断,12个字
    private static final int MAX_PROFILE_FIELD_OLD_VALUE = 12;
    /**
     * Starting value in text mode; initView cuts it to MAX_PROFILE_FIELD_OLD_VALUE characters
     * before showing it.
     */
    private String profileFieldOldValue;
    private EditText etProfileField;
    /**
     * 0 means text input, 1 means list choice, and -1 makes getIntents fail; it is set only in
     * getIntents.
     */
    private int changingItemType;
    private ArrayList<String> dataList;
    private ListView lv_single_choice;
    /**
     * Index of the entry already chosen, taken from the intent; it defaults to -1 when absent,
     * which matches no row, so no mark is drawn.
     */
    private int changingItemCurrentIndex;
    private SingleChoiceListAdapter singleChoiceListAdapter;

    /**
     * Lists dataList and draws a check mark only on the row at currentListSelectedIndex; the index
     * is fixed at construction because the activity finishes on the first tap.
     */
    private class SingleChoiceListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<String> dataList;
        private int currentListSelectedIndex;

        public SingleChoiceListAdapter(Context context, ArrayList<String> data, int currentListSelectedIndex) {
            this.context = context;
            this.dataList = data;
            this.currentListSelectedIndex = currentListSelectedIndex;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; onItemClick works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_edit_profile_list_item, null);
            }
            TextView tv_item_title = (TextView) convertView.findViewById(R.id.tv_item_title);
            tv_item_title.setText(dataList.get(position));
            // Clears any mark left on a recycled row before deciding whether this row gets one;
            // without this, scrolling could show marks on several rows.
            tv_item_title.setCompoundDrawables(null, null, null, null);
            if (position == currentListSelectedIndex) {
                Drawable item_selected = getResources().getDrawable(R.drawable.ico_selected_mark);
                // setCompoundDrawables draws with the drawable's own bounds, which start empty, so
                // they are set to its intrinsic size; otherwise the mark would have zero size.
                item_selected.setBounds(0, 0, item_selected.getIntrinsicWidth(), item_selected.getIntrinsicHeight());
                tv_item_title.setCompoundDrawables(null, null, item_selected, null);

            }

            return convertView;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_edit_profile);
        // On a failed getIntents this returns before the title and controls are set up, leaving
        // only the inflated layout.
        if (!getIntents()) return;
        setActivityLabelName();
        initView();
    }

    private void setListAdapter() {
        singleChoiceListAdapter = new SingleChoiceListAdapter(EditProfileActivity.this, dataList, changingItemCurrentIndex);
        lv_single_choice.setAdapter(singleChoiceListAdapter);
        lv_single_choice.setOnItemClickListener(this);
        lv_single_choice.setOnTouchListener(this);
    }

    /**
     * The profile key type extra must be present, since getEditType is called on it directly.
     * Returns false only for an edit type of -1, or in list mode for a missing or empty list. Any
     * other unknown edit type is logged but still returns true.
     */
    private boolean getIntents() {
        profileKeyType = (ProfileKeyType) getIntent().getSerializableExtra(Constants.INTENT_KEY_PROFILE_KEY_TYPE);
        changingItemType = profileKeyType.getEditType();
        if (changingItemType == -1) {
            Logger.getLogger().e("错误的个人主页编辑类型");
            return false;
        }
        // 0: 输入框编辑, 1: 列表单选
        if (changingItemType == 0) {
            profileFieldOldValue = getIntent().getStringExtra(Constants.INTENT_KEY_CHANGING_ITEM_CONTENT);
        } else if (changingItemType == 1) {
            dataList = getIntent().getStringArrayListExtra(Constants.INTENT_KEY_PROFILE_DATA_LIST);
            if (dataList == null || dataList.size() == 0) {
                Logger.getLogger().e("传入的list错误");
                return false;
            }
            changingItemCurrentIndex = getIntent().getIntExtra(
                    Constants.INTENT_KEY_PROFILE_CHANGING_ITEM_CURRENT_INDEX, -1);
        } else {
            Logger.getLogger().e("编辑个人主页信息的控件类型错误!");
        }

        return true;
    }

    /**
     * Only these six key types get a title; any other is logged and the action bar keeps its
     * default title.
     */
    private void setActivityLabelName() {
        switch (profileKeyType) {
            case IS_BIRTHDAY_SET:
                if (getActionBar() != null) {
                    getActionBar().setTitle("出生日期");
                }
                break;
            case RELATIONSHIP_STATUS:
                if (getActionBar() != null) {
                    getActionBar().setTitle("婚姻状况");
                }
                break;
            case OCCUPATION:
                if (getActionBar() != null) {
                    getActionBar().setTitle("职业");
                }
                break;
            case WORK_EXPERIENCE:
                if (getActionBar() != null) {
                    getActionBar().setTitle("工作年限");
                }
                break;
            case HIGHEST_DEGREE:
                if (getActionBar() != null) {
                    getActionBar().setTitle("最高学历");
                }
                break;
            case SCHOOL:
                if (getActionBar() != null) {
                    getActionBar().setTitle("毕业院校");
                }
                break;
            default:
                Logger.getLogger().e("编辑个人主页信息的类型错误!");
                break;
        }
    }

    private void initView() {
        etProfileField = (EditText) findViewById(R.id.et_edit_text);
        lv_single_choice = (ListView) findViewById(R.id.lv_single_choice);
        if (changingItemType == 0) {
            // Example: a 20-character old value is cut to its first 12 characters, and the cursor
            // is then placed after the 12th.
            if (profileFieldOldValue.length() > MAX_PROFILE_FIELD_OLD_VALUE) {
                profileFieldOldValue = profileFieldOldValue.substring(0, MAX_PROFILE_FIELD_OLD_VALUE);
            }
            etProfileField.setVisibility(View.VISIBLE);
            lv_single_choice.setVisibility(View.GONE);
            etProfileField.setText(profileFieldOldValue);
            etProfileField.setSelection(profileFieldOldValue.length());
            //直接显示这个editview
            etProfileField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSoftInput(etProfileField);
                }
            }, 100);//100毫秒后显示InputWindow
        } else {
            // Any edit type other than 0 ends up here and shows the list.
            etProfileField.setVisibility(View.GONE);
            lv_single_choice.setVisibility(View.VISIBLE);
            lv_single_choice.setOnItemClickListener(this);
            setListAdapter();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only text mode gets the done item; list mode commits on a row tap instead.
        if (changingItemType == 0)
            getMenuInflater().inflate(R.menu.menu_edit_profile_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_edit_profile_done:
                // The trimmed text is sent and also returned to the caller without waiting for the
                // request's response; the activity finishes right away.
                sendProfileUpdateRequest(etProfileField.getText().toString().trim());
                Intent intent = new Intent(EditProfileActivity.this, UserProfileActivity.class);
                intent.putExtra(Constants.INTENT_KEY_PROFILE_CHANGE_TO_CONTENT, etProfileField.getText().toString().trim());
                intent.putExtra(Constants.INTENT_KEY_PROFILE_KEY_TYPE, profileKeyType);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
        super.onOptionsItemSelected(menuItem);
        // Always reports the item as handled, whatever super returns.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    private void sendProfileUpdateRequest(String content) {
        ObnovanRequest request = new ObnovanRequest().addParameter("key", profileKeyType.toString()).addParameter("value", content);
        MiaApiHelper.sendRequest(EditProfileActivity.this, MiaApiRoute.PROFILE_UPDATE, request, Request.Method.POST);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The last row stands for not set. For IS_BIRTHDAY_SET, any other row sends the string
        // true and the last row sends false. For other keys, a row sends its own text and the last
        // row sends an empty string. Example: with four rows, position 3 sends an empty string and
        // position 1 sends dataList.get(1).
        if (profileKeyType == ProfileKeyType.IS_BIRTHDAY_SET) {
            //列表最后一项表示未设置
            if (position != dataList.size() - 1)
                sendProfileUpdateRequest(String.valueOf(true));
            else
                sendProfileUpdateRequest(String.valueOf(false));
        } else {
            if (position != dataList.size() - 1)
                sendProfileUpdateRequest(dataList.get(position));
            else
                sendProfileUpdateRequest("");
        }
        Intent intent = new Intent(EditProfileActivity.this, UserProfileActivity.class);
        // Only the position is returned, not the text, so the caller maps it onto the list it
        // passed in.
        intent.putExtra(Constants.INTENT_KEY_PROFILE_CHANGE_TO_POSITION, position);
        intent.putExtra(Constants.INTENT_KEY_PROFILE_KEY_TYPE, profileKeyType);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consuming ACTION_MOVE keeps the list from scrolling by drag; other events return false,
        // so taps still reach onItemClick.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return false;
    }
}
