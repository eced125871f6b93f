/*
 * Developer menu that lists screens by a short label and starts the chosen one when its row is
 * tapped. Each row shows the description of an ActivityAndName, through its toString method.
 */
package com.obnovan.MiaAndroid.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obnovan.MiaAndroid.test.CameraTestActivity;
import com.obnovan.MiaAndroid.test.GoogleVolleyTest;

import java.util.ArrayList;

public class MiaDevelopmentActivity extends ListActivity
{
    /**
     * The entries are in the same order as the adapter's rows, so a tapped position indexes this
     * list directly.
     */
    ArrayList<ActivityAndName> activities;

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        // Adding or reordering entries in onCreate changes both the row labels and the screens
        // they open, because both come from this one list.
        Intent intent = new Intent(this, activities.get(position).activity);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activities = new ArrayList<>();
        activities.add(new ActivityAndName(UserRegisterActivity.class, "新用户注册"));
        activities.add(new ActivityAndName(UserLoginActivity.class, "用户登录"));
        activities.add(new ActivityAndName(UserForgetPasswordActivity.class, "忘记密码"));
        activities.add(new ActivityAndName(UserVerifyNameAndIdNumberActivity.class, "实名认证"));
        activities.add(new ActivityAndName(MainPageActivity.class, "首页"));
        activities.add(new ActivityAndName(LoanRequestActivity.class, "我要借款"));
        activities.add(new ActivityAndName(CameraTestActivity.class, "拍照/选择照片"));
        activities.add(new ActivityAndName(BindCardActivity.class, "绑卡"));
        activities.add(new ActivityAndName(SelectContactsActivity.class, "选择联系人"));
        activities.add(new ActivityAndName(UploadCreditInfoActivity.class, "上传借款人资料"));
        activities.add(new ActivityAndName(PaybackHistoryActivity.class, "还款历史详情"));
        activities.add(new ActivityAndName(SplashActivity.class, "翻页导航"));
        activities.add(new ActivityAndName(GoogleVolleyTest.class, "Volley test"));

        // simple_list_item_1 shows the toString result of each item, which here is the
        // description.
        ArrayAdapter<ActivityAndName> adapter =
                new ArrayAdapter<>(this,
                        android.R.layout.simple_list_item_1, activities);
        setListAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up button is acted on. The method returns true for every item, so all
        // items count as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Pairs an activity class with the label shown for it in the list.
     */
    private class ActivityAndName
    {
        public Class activity;
        public String description;

        public ActivityAndName(Class activity, String description)
        {
            this.activity = activity;
            this.description = description;
        }

        @Override
        public String toString()
        {
            return this.description;
        }
    }
}
