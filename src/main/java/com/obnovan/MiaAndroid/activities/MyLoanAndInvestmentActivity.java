/*
 * Shows the user's loan requests in two swipeable tabs: money borrowed and money lent. Each tab is
 * a list page built from the shared MiaApplication.userSession.loanRequests. The activity fills
 * tabItems first, and the pager adapter then creates one MyMoneyFragment per tab, passing the tab
 * index in its arguments. Each fragment re-filters the session list by LoanRelationType every time
 * it resumes. Tapping a card looks up that request's index in the session list and passes the
 * index to LoanDetailActivity. The pager's scroll and select callbacks move the TabWithIndicator
 * so the indicator follows the visible page.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.models.LoanRelationType;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.resources.MyLoanInfoCardListAdapter;
import com.obnovan.MiaAndroid.resources.TabWithIndicator;
import com.obnovan.MiaAndroid.resources.XListView.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的投资界面,包括：我的借款与我的出借
 * 
 */
public class MyLoanAndInvestmentActivity extends MiaBaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * Tab shown first; the same value goes to the indicator and the pager so both start on the
     * same tab.
     */
    private static final int INIT_POSITION = 0;

    private ViewPager viewPager;
    private MyMoneyFragmentPagerAdapter myMoneyFragmentPagerAdapter;
    private TabWithIndicator tabWithIndicator;

    /**
     * Tab titles; its size is the pager's page count, so it must be filled before the pager
     * adapter is attached.
     */
    private List<String> tabItems = new ArrayList<String>();

    /** 我的钱包列表Fragment页 */
    public static class MyMoneyFragment extends Fragment implements AdapterView.OnItemClickListener {
        /**
         * Argument key for the tab index: 0 selects borrower requests, 1 selects lender requests,
         * and any other value gives an empty list.
         */
        public static final String ARG_OBJECT = "TAB_POSITION";

        private XListView xlvMyMoney;
        private int tabPosition;

        private MyLoanInfoCardListAdapter myLoanInfoCardListAdapter;
        /**
         * List scroll state saved just before a detail screen is opened and restored in onResume,
         * so the list reopens at the same place.
         */
        Parcelable saveInstanceStateParcelable;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.layout_my_money_list, container, false);
            xlvMyMoney = (XListView) rootView.findViewById(R.id.xlv_my_money);
            xlvMyMoney.setPullLoadEnable(false);
            xlvMyMoney.setPullRefreshEnable(false);
            // Relies on the arguments Bundle that the pager adapter's getItem always sets; a
            // fragment created without arguments would fail here.
            tabPosition = getArguments().getInt(ARG_OBJECT);
            return rootView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's items are LoanRequest objects, so the cast holds.
            LoanRequest loanRequest = (LoanRequest) parent.getAdapter().getItem(position);
            Intent intent = new Intent(getActivity(), LoanDetailActivity.class);

            //通过index获取到从userSession中实际使用的loanRequest对象
            int index = 0;
            // Linear search by id, because the detail screen takes a position in the full session
            // list, not in this filtered list; for session [A, B, C] and a tap on C, index ends at
            // 2.
            for (; index < MiaApplication.userSession.loanRequests.size(); ++index) {
                if (MiaApplication.userSession.loanRequests.get(index).id.equals(loanRequest.id)) {
                    break;
                }
            }
            // The loop ran to the end without a match, so the tap is only logged and no screen
            // opens.
            if (index == MiaApplication.userSession.loanRequests.size()) {
                Logger.getLogger().e("找不到借款请求id=" + loanRequest.id);
            } else {
                // Saved before leaving, because onResume installs a new adapter, which would
                // otherwise reset the scroll position.
                saveInstanceStateParcelable = xlvMyMoney.onSaveInstanceState();
                intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST_POSITION, index);
                startActivity(intent);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rebuilt on every resume, so changes made to the session list while the user was on
            // the detail screen appear on return.
            ArrayList<LoanRequest> myMoneyRequests;
            myMoneyRequests = new ArrayList<LoanRequest>();
            switch (tabPosition) {
                case 0: {
                    for (LoanRequest loanRequest : MiaApplication.userSession.loanRequests) {
                        if (loanRequest.loanRelationType == LoanRelationType.BORROWER) {
                            myMoneyRequests.add(loanRequest);
                        }
                    }
                    break;
                }
                case 1: {
                    for (LoanRequest loanRequest : MiaApplication.userSession.loanRequests) {
                        if (loanRequest.loanRelationType == LoanRelationType.LENDER) {
                            myMoneyRequests.add(loanRequest);
                        }
                    }
                    break;
                }
            }

            // A fresh adapter on each resume; the saved scroll state is restored after it so the
            // position survives the swap.
            myLoanInfoCardListAdapter = new MyLoanInfoCardListAdapter(getActivity(),
                    myMoneyRequests);
            xlvMyMoney.setAdapter(myLoanInfoCardListAdapter);
            xlvMyMoney.setOnItemClickListener(this);

            if (saveInstanceStateParcelable != null) {
                xlvMyMoney.onRestoreInstanceState(saveInstanceStateParcelable);
            }
        }
    }

    /**
     * An inner, non-static class so it can read the activity's tabItems for getCount.
     */
    public class MyMoneyFragmentPagerAdapter extends FragmentPagerAdapter {
        public MyMoneyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when it has no fragment yet for a position; the
            // position becomes the tab index the fragment filters by.
            Fragment fragment = new MyMoneyFragment();
            Bundle args = new Bundle();
            args.putInt(MyMoneyFragment.ARG_OBJECT, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return tabItems.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_my_money);

        // Views must be found before fillViews uses them, and tabItems must be filled before the
        // adapter reads its size.
        initViews();
        fillViews();
        setFragmentPagerAdapter();
        setViewPagerListener();
    }

    private void setViewPagerListener() {
        viewPager.setOnPageChangeListener(this);
    }

    private void setFragmentPagerAdapter() {
        myMoneyFragmentPagerAdapter = new MyMoneyFragmentPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(myMoneyFragmentPagerAdapter);
    }

    private void fillViews() {
        // 填充Tab内容
        tabItems.add("借入款项");
        tabItems.add("借出款项");
        tabWithIndicator.init(INIT_POSITION, tabItems, viewPager);
        // 默认当前显示一个设定默认启动的Tab窗口
        this.viewPager.setCurrentItem(INIT_POSITION);
    }

    private void initViews() {
        // 初始化Tab组控件
        this.tabWithIndicator = (TabWithIndicator) findViewById(R.id.twi_tab_with_indicator);
        this.viewPager = (ViewPager) findViewById(R.id.vp_my_money);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home button acts like the back key.
                onBackPressed();
                break;
            default:
                break;
        }
        // Returns true for every item, so every menu selection counts as handled here.
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Converts the pager position into a pixel offset; with width 720, margin 0, position 1
        // and 100 pixels into the swipe, the indicator gets 820.
        tabWithIndicator.onScrolled((this.viewPager.getWidth() + this.viewPager.getPageMargin())
                * position + positionOffsetPixels);
    }

    /** 页卡被选中回调 */
    @Override
    public void onPageSelected(int position) {
        // Keeps the highlighted tab in step when the page changes by a swipe rather than a tab
        // tap.
        tabWithIndicator.onSwitched(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
