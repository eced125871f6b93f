package com.obnovan.MiaAndroid.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Configuration;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaApiService;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.infrastructure.UmengEvent;
import com.obnovan.MiaAndroid.models.DrawerMenuItem;
import com.obnovan.MiaAndroid.models.DrawerMenuItemType;
import com.obnovan.MiaAndroid.models.LoanRelationType;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.models.LoanStatus;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.models.response.LikeResponse;
import com.obnovan.MiaAndroid.models.response.ListFeedResponse;
import com.obnovan.MiaAndroid.models.response.ListOrderResponse;
import com.obnovan.MiaAndroid.models.response.MiaResponseCode;
import com.obnovan.MiaAndroid.models.response.NotificationUnreadCountResponse;
import com.obnovan.MiaAndroid.models.response.OperationActivity;
import com.obnovan.MiaAndroid.models.response.OrderResponse;
import com.obnovan.MiaAndroid.resources.DrawerMenuAdapter;
import com.obnovan.MiaAndroid.resources.LoanInfoCardListAdapter;
import com.obnovan.MiaAndroid.resources.LoanInfoCardView;
import com.obnovan.MiaAndroid.resources.XListView.XListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Main page: a pull-to-refresh feed of loan cards, with an optional leading operation activity
 * card. It also has a side drawer menu, an overdue-loan banner and an unread notification dot.
 */
public class MainPageActivity extends MiaBaseActivity
        implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        XListView.IXListViewListener
{
    private ImageView ivNavigationDrawer, ivMainPageLogo, ivAvatar, ivUnreadNotificationPrompt;
    private TextView tvRequestLoan, tvUserName, tvCustomerServiceTel, tvLoanOverdueReminder;
    private XListView xlvLoanInfoFeeds;
    private ListView lvDrawerMenu;
    private DrawerLayout dlDrawerLayout;
    private LinearLayout llDrawer, llUserInfo;
    private LoanInfoCardListAdapter loanInfoCardListAdapter;
    /**
     * Ids of the user's overdue borrower loans, rebuilt on every checkForLoanOverdue call.
     */
    private ArrayList<String> loanOverdueRequestIds = new ArrayList<String>();

    private ArrayList<LoanRequest> loanInfoFeeds;
    private ArrayList<OperationActivity> operationActivities;
    /**
     * Read by initDrawerMenu when it builds the notification item, and updated from the
     * unread-count response.
     */
    private int unreadNotificationCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_main_page);

        initViews();

        setMessageHandler();

        initDrawerMenu();

        initLoanInfoFeedList();

        setXListViewListener();

        setOnClickListener();

        setOnItemClickListener();

        registerLogoutBroadcastReceiver();

        // The first feed request is sent here, after the handler and adapter exist to receive and
        // display the response.
        onRefresh();
    }

    private void initViews()
    {
        ivNavigationDrawer = (ImageView) findViewById(R.id.iv_navigation_drawer);
        tvRequestLoan = (TextView) findViewById(R.id.et_request_loan);
        xlvLoanInfoFeeds = (XListView) findViewById(R.id.xlv_loan_info_feeds);
        lvDrawerMenu = (ListView) findViewById(R.id.lv_drawer_menu);
        dlDrawerLayout = (DrawerLayout) findViewById(R.id.dl_drawer_menu);
        llDrawer = (LinearLayout) findViewById(R.id.ll_drawer);
        ivMainPageLogo = (ImageView) findViewById(R.id.iv_main_page_logo);
        llUserInfo = (LinearLayout) findViewById(R.id.ll_user_info);
        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        tvUserName = (TextView) findViewById(R.id.tv_user_name);
        tvCustomerServiceTel = (TextView) findViewById(R.id.tv_customer_service_tel);
        tvLoanOverdueReminder = (TextView) findViewById(R.id.tv_overdue_loans_reminder);
        ivUnreadNotificationPrompt = (ImageView) findViewById(R.id.iv_unread_notification_prompt);
    }

    public void setMessageHandler()
    {
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                // Responses arrive as messages whose what field is the route id. Only the two list
                // routes dismiss the loading dialog.
                if (msg.what == MiaApiRoute.ORDER_RELATE.id)
                {
                    dismissLoadingDialog();
                    processOrderRelateResponse(msg);
                }
                else if (msg.what == MiaApiRoute.FEED_LIST.id)
                {
                    dismissLoadingDialog();
                    processFeedListResponse(msg);
                }
                else if (msg.what == MiaApiRoute.LIKE_CREATE.id)
                {
                    processLikeCreateResponse(msg);
                }
                else if (msg.what == MiaApiRoute.NOTIFICATION_FETCH_UNREAD_COUNT.id)
                {
                    processNotificationFetchUnreadCountResponse(msg);
                }
                else
                {
                    Logger.getLogger().w("未知消息：" + msg.toString());
                    MiaCommon.showAlertDialog("未知消息" +msg.toString(),
                            MainPageActivity.this);
                }
            }
        };
    }

    private void initDrawerMenu()
    {
        ivAvatar.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));
        tvUserName.setText(MiaApplication.userSession.userName);

        ArrayList<DrawerMenuItem> menuItems = new ArrayList<DrawerMenuItem>();
        menuItems.add(new DrawerMenuItem(R.drawable.drawer_menu_my_loans, DrawerMenuItemType.MY_LOANS, 0));
        menuItems.add(new DrawerMenuItem(R.drawable.drawer_menu_notification, DrawerMenuItemType.NOTIFICATION_CENTER, unreadNotificationCount));
        menuItems.add(new DrawerMenuItem(R.drawable.drawer_menu_settings, DrawerMenuItemType.SETTINGS, 0));
        menuItems.add(new DrawerMenuItem(R.drawable.drawer_menu_feedback, DrawerMenuItemType.FEEDBACK, 0));
        DrawerMenuAdapter drawerMenuAdapter = new DrawerMenuAdapter(this, menuItems);
        lvDrawerMenu.setAdapter(drawerMenuAdapter);

        // This text is also the number dialled by jumpToCallPhone.
        tvCustomerServiceTel.setText(Configuration.CUSTOMER_SERVICE_TEL);
    }

    /**
     * 初始化借款提示卡片列表适配器
     */
    private void initLoanInfoFeedList()
    {
        operationActivities = new ArrayList<OperationActivity>();
        // This is the same list object as the session's loanRequests, not a copy. Responses clear
        // and refill it in place, which keeps the adapter and the session in sync. Assigning a new
        // list here would detach one from the other.
        loanInfoFeeds = MiaApplication.userSession.loanRequests;
        loanInfoCardListAdapter = new LoanInfoCardListAdapter(this, operationActivities, loanInfoFeeds);
        xlvLoanInfoFeeds.setAdapter(loanInfoCardListAdapter);
    }

    /**
     * 设置借款提示卡片列表的监听器
     */
    private void setXListViewListener()
    {
        xlvLoanInfoFeeds.setXListViewListener(this);
        xlvLoanInfoFeeds.setPullRefreshEnable(true);
        xlvLoanInfoFeeds.setPullLoadEnable(false);
    }

    /**
     * 设置点击事件监听器
     */
    private void setOnClickListener()
    {
        ivMainPageLogo.setOnClickListener(this);
        ivNavigationDrawer.setOnClickListener(this);
        tvRequestLoan.setOnClickListener(this);
        tvLoanOverdueReminder.setOnClickListener(this);
        llUserInfo.setOnClickListener(this);
        tvCustomerServiceTel.setOnClickListener(this);
    }

    /**
     * 设置Item点击事件监听器
     */
    private void setOnItemClickListener()
    {
        xlvLoanInfoFeeds.setOnItemClickListener(this);
        lvDrawerMenu.setOnItemClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The session list may have changed while this screen was paused, so the cards are
        // redrawn. The unread count and overdue banner are also re-checked.
        loanInfoCardListAdapter.notifyDataSetChanged();
        sendNotificationFetchUnreadCountRequest();
        checkForLoanOverdue();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Only intents flagged with a new loan request redraw the list and scroll back to the top.
        boolean hasNewLoanRequest = intent.getBooleanExtra(Constants.INTENT_KEY_NEW_LOAN_REQUEST, false);
        if (hasNewLoanRequest)
        {
            loanInfoCardListAdapter.notifyDataSetChanged();
            // Selection is posted so it runs after the list has laid out the new data.
            xlvLoanInfoFeeds.post(new Runnable()
            {
                @Override
                public void run()
                {
                    xlvLoanInfoFeeds.setSelection(0);
                }
            });
        }
    }

    @Override
    public void onRefresh()
    {
        refreshLoanInfoFeeds();
        // The pull-to-refresh header is stopped right away instead of when the response arrives.
        // The loading dialog covers the wait instead.
        onLoad();
    }

    private void refreshLoanInfoFeeds()
    {
        showLoadingDialog();
        sendFeedListRequest();
    }

    @Override
    public void onLoadMore()
    {
        loanInfoFeeds.addAll(getMoreLoanInfoFeeds());
        loanInfoCardListAdapter.notifyDataSetChanged();
        onLoad();
    }

    private ArrayList<LoanRequest> getMoreLoanInfoFeeds()
    {
        return new ArrayList<LoanRequest>();
    }

    private void onLoad()
    {
        xlvLoanInfoFeeds.stopRefresh();
        xlvLoanInfoFeeds.stopLoadMore();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Constants.DATE_TIME_FORMAT);
        String timeNow = simpleDateFormat.format(new Date());
        xlvLoanInfoFeeds.setRefreshTime(timeNow);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.iv_navigation_drawer:
                if (!dlDrawerLayout.isDrawerOpen(llDrawer))
                {
                    dlDrawerLayout.openDrawer(llDrawer);
                }
                else
                {
                    dlDrawerLayout.closeDrawer(llDrawer);
                }
                break;
            case R.id.iv_main_page_logo:
                xlvLoanInfoFeeds.smoothScrollToPosition(0);
                break;
            case R.id.et_request_loan:
                MobclickAgent.onEvent(this, UmengEvent.BorrowOnMainPage);
                jumpToLoanRequest();
                break;
            case R.id.tv_overdue_loans_reminder:
                // More than one overdue loan opens the overdue list. Exactly one opens its detail
                // directly. Zero should not occur, because the banner is hidden when the list is
                // empty.
                if(loanOverdueRequestIds.size() > 1)
                {
                    jumpToOverdueLoans();
                }
                else if(loanOverdueRequestIds.size() == 1)
                {
                    int overdueLoanRequestPosition = getOverdueLoanRequestPosition(loanOverdueRequestIds.get(0));
                    jumpToLoanDetail(overdueLoanRequestPosition);
                }
                else
                {
                    Logger.getLogger().e("逾期借款size为0，用户看到逾期借款提示横幅，并且点击!");
                }
                break;
            case R.id.ll_user_info:
                jumpToUserProfile();
                // The drawer closes after the profile screen starts, so it is already shut on
                // return.
                dlDrawerLayout.closeDrawer(llDrawer);
                break;
            case R.id.tv_customer_service_tel:
                showCallCustomerServiceTelAlertDialog();
                break;
            default:
                Logger.getLogger().w("未处理的点击事件: view=" +view.toString());
        }
    }

    private void showCallCustomerServiceTelAlertDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Configuration.CUSTOMER_SERVICE_TEL);
        builder.setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                dialog.cancel();
                jumpToCallPhone();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked Cancel button
                dialog.cancel();
            }
        });
        // The message view only exists after show(), so centering the text must come afterwards.
        AlertDialog alertDialog = builder.show();
        TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        if(adapterView.getId() == R.id.xlv_loan_info_feeds)
        {
            MobclickAgent.onEvent(this, UmengEvent.ClickLoanInfoCardOnMainPage);
            boolean hasOperationActivity = operationActivities.size() > 0;
            // Header rows count as list positions, so they are subtracted first. When operation
            // activities exist, the first data row is the activity card and loan index is position
            // minus one. Example: with 1 header and activities present, tapping position 3 gives 2
            // here and opens loan index 1.
            position -= xlvLoanInfoFeeds.getHeaderViewsCount();
            if(hasOperationActivity && position == 0)
            {
                // do not respond to the first item when presenting operating activity card
            }
            else
            {
                if (hasOperationActivity)
                {
                    jumpToLoanDetail(position - 1);
                }
                else
                {
                    jumpToLoanDetail(position);
                }
            }
        }
        else if(adapterView.getId() == R.id.lv_drawer_menu)
        {
            DrawerMenuItem drawerMenuItem = (DrawerMenuItem) adapterView.getAdapter().getItem(position);
            switch (drawerMenuItem.type)
            {
                case NOTIFICATION_CENTER:
                    startActivity(new Intent(this, NotificationCenterActivity.class));
                    break;
                case MY_LOANS:
                    startActivity(new Intent(this, MyLoanAndInvestmentActivity.class));
                    break;
                case SETTINGS:
                    startActivity(new Intent(this, SettingsActivity.class));
                    break;
                case FEEDBACK:
                    startActivity(new Intent(this, SendFeedbackActivity.class));
                    break;
                case PROFILE:
                    Intent intent = new Intent(this, UserProfileActivity.class);
                    // The extra key must match the one the profile screen reads, and it differs
                    // from this file's other keys.
                    intent.putExtra(Constants.INTENT_KEY_USER_ID, MiaApplication.userSession.userId);
                    startActivity(intent);
                    break;
                case DEVELOPER:
                    startActivity(new Intent(this, MiaDevelopmentActivity.class));
                    break;
                default:
                    break;
            }
            // Every drawer item closes the drawer, including kinds with no action.
            dlDrawerLayout.closeDrawer(llDrawer);
        }
    }

    private void jumpToLoanRequest()
    {
        Intent intent = new Intent(this, LoanRequestActivity.class);
        startActivity(intent);
    }

    /**
     * position is an index into the session loan list. getOverdueLoanRequestPosition can pass -1.
     */
    private void jumpToLoanDetail(int position)
    {
        Intent intent = new Intent(this, LoanDetailActivity.class);
        // The extra key must match the one LoanDetailActivity reads.
        intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST_POSITION, position);
        startActivity(intent);
    }

    private void jumpToOverdueLoans()
    {
        Intent intent = new Intent(this, OverdueLoansActivity.class);
        startActivity(intent);
    }

    private void jumpToUserProfile()
    {
        Intent intent = new Intent(this, UserProfileActivity.class);
        intent.putExtra(Constants.INTENT_KEY_USER_ID, MiaApplication.userSession.userId);
        startActivity(intent);
    }

    private void jumpToCallPhone()
    {
        // ACTION_CALL places the call directly rather than opening the dialer. The number is read
        // from the drawer text, so that text and the dialog message must stay the same.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" +tvCustomerServiceTel.getText()));
        startActivity(intent);
    }

    private void processFeedListResponse(Message msg)
    {
        // A response is handled only when arg1 is 9527. Any other value is logged as an unknown
        // message.
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE)
        {
            ListFeedResponse response = new Gson().fromJson(msg.obj.toString(), ListFeedResponse.class);
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code)
            {
                // Activities and loans are both replaced, not appended, so a refresh never
                // duplicates cards.
                operationActivities.clear();
                operationActivities.addAll(response.activityResponses);
                loanInfoFeeds.clear();
                LoanRequest loanRequest;
                for (OrderResponse order: response.orderResponses)
                {
                    // Each order is given the response's server time before conversion, so
                    // copyFromOrderResponse receives the same reference time for every loan.
                    order.status.serverResponseTime = response.status.serverResponseTime;
                    loanRequest = new LoanRequest().copyFromOrderResponse(order);
                    loanInfoFeeds.add(loanRequest);
                }
                loanInfoCardListAdapter.notifyDataSetChanged();
                // The list jumps back to the top after each reload.
                xlvLoanInfoFeeds.setSelection(0);
                checkForLoanOverdue();
            }
            else
            {
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, this);
            }
        }
        else
        {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    private void processNotificationFetchUnreadCountResponse(Message msg)
    {
        // The count is reset first, so a failed or unrecognised response hides the unread dot
        // instead of keeping a stale count.
        unreadNotificationCount = 0;
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE)
        {
            NotificationUnreadCountResponse notificationUnreadCountResponse = new Gson().fromJson(msg.obj.toString(), NotificationUnreadCountResponse.class);
            if (notificationUnreadCountResponse.status.code == MiaResponseCode.COMMON_SUCCESS.code)
            {
                unreadNotificationCount = notificationUnreadCountResponse.unreadCount;
            }
            else
            {
                Logger.getLogger().d(notificationUnreadCountResponse.status.code + "," + notificationUnreadCountResponse.status.detail);
                MiaCommon.showAlertDialog(notificationUnreadCountResponse.status.detail, this);
            }
        }
        else
        {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }

        if (unreadNotificationCount != 0)
        {
            ivUnreadNotificationPrompt.setVisibility(View.VISIBLE);
        }
        else
        {
            ivUnreadNotificationPrompt.setVisibility(View.GONE);
        }

        // Drawer items take the unread count when they are built, so the menu is rebuilt to show
        // the new value.
        initDrawerMenu();
    }

    private void processOrderRelateResponse(Message msg)
    {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE)
        {
            ListOrderResponse response = new Gson().fromJson(msg.obj.toString(), ListOrderResponse.class);
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code)
            {
                loanInfoFeeds.clear();
                loanInfoFeeds.addAll(getLoanInfoFeeds(response));
                loanInfoCardListAdapter.notifyDataSetChanged();
                xlvLoanInfoFeeds.setSelection(0);
                checkForLoanOverdue();
            }
            else
            {
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, this);
            }
        }
        else
        {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    private void checkForLoanOverdue()
    {
        // The task reads a copy of the feed and collects into its own list, so the UI thread may
        // refill the feed meanwhile. onPostExecute then runs back on the UI thread, where the ids
        // and the banner are updated.
        final ArrayList<LoanRequest> loans = new ArrayList<LoanRequest>(loanInfoFeeds);
        final ArrayList<String> overdueIds = new ArrayList<String>();
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params)
            {
                for (LoanRequest loanRequest : loans)
                {
                    if(loanRequest != null)
                    {
                        // A loan counts as overdue only when the user is its borrower and it is
                        // either OVERDUE, or WITHDRAWN with no remaining debt days
                        // (remainingDebtDays <= 0).
                        if (loanRequest.loanRelationType == LoanRelationType.BORROWER &&
                                (loanRequest.loanStatus == LoanStatus.OVERDUE ||
                                (loanRequest.loanStatus == LoanStatus.WITHDRAWN && loanRequest.remainingDebtDays <= 0)))
                        {
                            overdueIds.add(loanRequest.id);
                        }
                    }
                    else
                    {
                        Logger.getLogger().e("预期借款取到的借款请求为空!");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o)
            {
                super.onPostExecute(o);
                loanOverdueRequestIds.clear();
                loanOverdueRequestIds.addAll(overdueIds);

                if (loanOverdueRequestIds.size() == 0)
                {
                    tvLoanOverdueReminder.setVisibility(View.GONE);
                }
                else
                {
                    tvLoanOverdueReminder.setVisibility(View.VISIBLE);
                    // The banner shows the overdue count. It is brought to front so it stays above
                    // the list.
                    tvLoanOverdueReminder.setText("您有" + loanOverdueRequestIds.size() + "笔筹款需要立刻还款！");
                    tvLoanOverdueReminder.bringToFront();
                }
            }
        };
        task.execute();
    }

    private void processLikeCreateResponse(Message msg)
    {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE)
        {
            LikeResponse response = new Gson().fromJson(msg.obj.toString(), LikeResponse.class);
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code)
            {
                for (int i = 0; i < loanInfoFeeds.size(); i ++)
                {
                    LoanRequest loanRequest = loanInfoFeeds.get(i);
                    if (loanRequest.id != null && loanRequest.id.equals(response.orderId))
                    {
                        // This maps a loan index back to a list position, the reverse of the
                        // mapping in onItemClick. Example: loan index 2 with 1 header and an
                        // activity card gives position 2 + 1 + 1 = 4.
                        int selectedItemPosition = i + xlvLoanInfoFeeds.getHeaderViewsCount();
                        selectedItemPosition = operationActivities.size() > 0 ? selectedItemPosition + 1 : selectedItemPosition;
                        View listViewSelectedRow = getViewByPosition(selectedItemPosition, xlvLoanInfoFeeds);
                        LoanInfoCardView loanInfoCardView;
                        // A successful like response flips the cached liked flag and adjusts the
                        // count by one. The stored data changes even when the row is off screen,
                        // so the row shows the new state when the adapter binds it again.
                        if (loanRequest.isLikedByCaller == false)
                        {
                            loanRequest.isLikedByCaller = true;
                            loanRequest.likeCount ++;
                            if (listViewSelectedRow != null)
                            {
                                loanInfoCardView = (LoanInfoCardView) ((ViewGroup)listViewSelectedRow).getChildAt(0);
                                loanInfoCardView.setItemRedHeart(loanRequest);
                            }
                        }
                        else
                        {
                            loanRequest.isLikedByCaller = false;
                            loanRequest.likeCount --;
                            if (listViewSelectedRow != null)
                            {
                                loanInfoCardView = (LoanInfoCardView) ((ViewGroup)listViewSelectedRow).getChildAt(0);
                                loanInfoCardView.setItemGreyHeart(loanRequest);
                            }
                        }
                    }
                }
            }
            else
            {
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, this);
            }
        }
        else
        {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    private View getViewByPosition(int position, XListView listView)
    {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = listView.getLastVisiblePosition();

        if (position < firstListItemPosition || position > lastListItemPosition )
        {
            return null;
        }
        else
        {
            // ListView only holds child views for visible rows, so the child index is relative to
            // the first visible position. Example: first visible 5 and position 7 give child 2.
            // Rows outside the visible range return null.
            final int childIndex = position - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    private int getOverdueLoanRequestPosition(String loanOverdueRequestId)
    {
        // This searches the session list, which is the same object as loanInfoFeeds, so the index
        // matches the one jumpToLoanDetail receives from card clicks. It returns -1 when the id is
        // not found.
        int i = 0;
        for(; i < MiaApplication.userSession.loanRequests.size(); i ++)
        {
            if(MiaApplication.userSession.loanRequests.get(i).id.equals(loanOverdueRequestId))
            {
                break;
            }
        }

        if(i == MiaApplication.userSession.loanRequests.size())
        {
            Logger.getLogger().e("找不到借款请求id="+loanOverdueRequestId);
            return -1;
        }
        else
        {
            return i;
        }
    }

    private void sendNotificationFetchUnreadCountRequest()
    {
        ObnovanRequest request = new ObnovanRequest();
        MiaApiHelper.sendRequest(this, MiaApiRoute.NOTIFICATION_FETCH_UNREAD_COUNT, request, Request.Method.GET);
    }

    private void sendOrderRelateRequest()
    {
        ObnovanRequest request = new ObnovanRequest();
        MiaApiHelper.sendRequest(this, MiaApiRoute.ORDER_RELATE, request, Request.Method.GET);
    }

    private void sendFeedListRequest()
    {
        ObnovanRequest request = new ObnovanRequest();
        MiaApiHelper.sendRequest(this, MiaApiRoute.FEED_LIST, request, Request.Method.GET);
    }

    private ArrayList<LoanRequest> getLoanInfoFeeds(ListOrderResponse listOrderResponse)
    {
        ArrayList<LoanRequest> loanRequests = new ArrayList<LoanRequest>();
        LoanRequest loanRequest;
        for (OrderResponse order : listOrderResponse.orderResponses)
        {
            order.status.serverResponseTime = listOrderResponse.status.serverResponseTime;
            loanRequest = new LoanRequest().copyFromOrderResponse(order);
            loanRequests.add(loanRequest);
        }
        return loanRequests;
    }

    @Override
    public void onBackPressed()
    {
        if(dlDrawerLayout.isDrawerOpen(llDrawer))
        {
            dlDrawerLayout.closeDrawer(llDrawer);
        }
        else
        {
            // Back moves the task to the background instead of finishing, so the main page stays
            // alive. An open drawer is closed first.
            moveTaskToBack(true);
        }
    }
}
