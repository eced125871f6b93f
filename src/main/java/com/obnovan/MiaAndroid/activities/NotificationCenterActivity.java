/*
 * Shows the user's notification list with pull-to-refresh and opens the loan linked to a tapped
 * notification. onCreate installs a Handler and starts a fetch. Replies come back as Messages:
 * msg.what holds the id of the MiaApiRoute the reply belongs to, and arg1 marks a normal response.
 * A successful fetch replaces the list in place, redraws it, marks unread items as read locally
 * and posts their ids to the server. A tap first searches the session's cached loan requests for
 * the notification's orderId. On a miss it fetches the order, puts the result at the front of the
 * session list and opens the detail screen at position 0. clickedNotificationItem links the tap to
 * that later reply.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaApiService;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.models.Notification;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.models.response.ListNotificationResponse;
import com.obnovan.MiaAndroid.models.response.MiaResponseCode;
import com.obnovan.MiaAndroid.models.response.NotificationResponse;
import com.obnovan.MiaAndroid.models.response.OrderResponse;
import com.obnovan.MiaAndroid.resources.NotificationListAdapter;
import com.obnovan.MiaAndroid.resources.XListView.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 通知中心
 * 
 */
public class NotificationCenterActivity extends MiaBaseActivity implements AdapterView.OnItemClickListener,
        XListView.IXListViewListener {
    /**
     * The adapter holds this same list, so it is changed in place with clear and addAll and never
     * reassigned.
     */
    private ArrayList<Notification> notifications = new ArrayList<Notification>();
    /**
     * Ids of notifications flipped to read; the list is sent as the notificationIds parameter of
     * the status update.
     */
    private ArrayList<Long> notificationUpdateIds = new ArrayList<Long>();

    private XListView xlvNotifications;
    private NotificationListAdapter notificationListAdapter;

    // 点击的通知项
    private Notification clickedNotificationItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_notification_center);
        // The adapter is attached before the handler is set and the first fetch is sent.
        initView();
        setListAdapter();
        setMessageHandler();
        refreshNotificationFeeds();
    }

    private void initView() {
        this.xlvNotifications = (XListView) findViewById(R.id.xlv_notifications);
        xlvNotifications.setPullLoadEnable(false);
        xlvNotifications.setPullRefreshEnable(true);
        xlvNotifications.setOnItemClickListener(this);
        xlvNotifications.setXListViewListener(this);
    }

    private void setListAdapter() {
        this.notificationListAdapter = new NotificationListAdapter(this, this.notifications);
        this.xlvNotifications.setAdapter(this.notificationListAdapter);
    }

    public void setMessageHandler() {
        // Each reply is routed by route id: fetch and order replies close the loading dialog,
        // status-update replies are ignored, and anything else is logged and shown to the user.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MiaApiRoute.NOTIFICATION_FETCH.id) {
                    dismissLoadingDialog();
                    processNotificationFetchResponse(msg);
                } else if (msg.what == MiaApiRoute.NOTIFICATION_UPDATE_STATUS.id) {
                    // 状态更新的响应无需处理
                } else if (msg.what == MiaApiRoute.ORDER_FETCH.id) {
                    dismissLoadingDialog();
                    processOrderFetchResponse(msg);
                } else {
                    Logger.getLogger().w("未知消息：" + msg.toString());
                    MiaCommon.showAlertDialog("未知消息" + msg.toString(), NotificationCenterActivity.this);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Redraws the list when the user returns, picking up any changes to the shared
        // notification objects.
        this.notificationListAdapter.notifyDataSetChanged(); // 更新ListView
    }

    private void processOrderFetchResponse(Message msg) {
        // Replies whose arg1 is not NORMAL_RESPONSE are only logged, and no screen opens.
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            OrderResponse response = new Gson().fromJson(msg.obj.toString(), OrderResponse.class);
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                // The reply must be for the tapped notification's order; on a mismatch an error is
                // shown and nothing is cached.
                if (!response.orderId.equals(clickedNotificationItem.orderId)) {
                    String errorMessage = "查询订单返回的 orderId=" + response.orderId + "不等于提交的 notification.orderId="
                            + clickedNotificationItem.orderId;
                    Logger.getLogger().e(errorMessage);
                    MiaCommon.showAlertDialog(errorMessage, this);
                    return;
                }

                // Put at index 0, so jumpToLoanDetail(0) points at it; every other cached request
                // moves down one position.
                LoanRequest loanRequest = new LoanRequest().copyFromOrderResponse(response);
                // 缓存到userSession中
                MiaApplication.userSession.loanRequests.add(0, loanRequest);
                // 跳转到LoanDetailActivity
                jumpToLoanDetail(0);
            } else {
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }

    }

    private void processNotificationFetchResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            ListNotificationResponse listNotificationResponse = new Gson().fromJson(msg.obj.toString(),
                    ListNotificationResponse.class);
            if (listNotificationResponse.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                // In place, so the adapter keeps its reference to the list.
                this.notifications.clear();
                this.notifications.addAll(getNotificationFeeds(listNotificationResponse));
                this.notificationListAdapter.notifyDataSetChanged(); // 更新ListView
                // Runs only after a successful fetch, so the read flags are set on the newly
                // loaded objects.
                sendNotificationUpdateRequest();
            } else {
                Logger.getLogger().d(
                        listNotificationResponse.status.code + "," + listNotificationResponse.status.detail);
                MiaCommon.showAlertDialog(listNotificationResponse.status.detail, this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    /**
     * 刷新消息
     */
    private void refreshNotificationFeeds() {
        showLoadingDialog();
        sendNotificationFetchRequest();
    }

    /** 异步获取指定orderId的loanRequest */
    private void sendOrderFetchRequest() {
        ObnovanRequest obnovanRequest = new ObnovanRequest().addParameter("orderId", clickedNotificationItem.orderId);
        MiaApiHelper.sendRequest(this, MiaApiRoute.ORDER_FETCH, obnovanRequest, Request.Method.GET);
    }

    /** 发起消息获取请求 */
    private void sendNotificationFetchRequest() {
        ObnovanRequest obnovanRequest = new ObnovanRequest();
        MiaApiHelper.sendRequest(this, MiaApiRoute.NOTIFICATION_FETCH, obnovanRequest, Request.Method.GET);
    }

    /** 发起消息状态更改请求：为所有未读消息修改为已读 */
    public void sendNotificationUpdateRequest() {
        // No request is sent when there are no notifications.
        if (this.notifications.size() == 0) {
            return;
        }

        // Marks items read locally before the server replies; with three notifications where only
        // the second is unread, only its id is added.
        for (int i = 0; i < this.notifications.size(); i++) {
            if (!this.notifications.get(i).isRead) {
                this.notifications.get(i).isRead = true;
                notificationUpdateIds.add(this.notifications.get(i).notificationId);
            }
        }
        ObnovanRequest obnovanRequest = new ObnovanRequest().addParameter("notificationIds", notificationUpdateIds);
        MiaApiHelper.sendRequest(this, MiaApiRoute.NOTIFICATION_UPDATE_STATUS, obnovanRequest, Request.Method.POST);
    }

    /** 将消息响应转换为通知列表 */
    private ArrayList<Notification> getNotificationFeeds(ListNotificationResponse listNotificationResponse) {
        ArrayList<Notification> notificationFeeds = new ArrayList<Notification>();
        // One Notification per response entry, in the server's order.
        for (NotificationResponse notificationResponse : listNotificationResponse.notificationResponses) {
            Notification notification = new Notification(notificationResponse);
            notificationFeeds.add(notification);
        }
        return notificationFeeds;
    }

    /** 根据借款请求跳转到借款详情 */
    private void jumpToLoanDetail(int loanRequestPosition) {
        // The detail screen gets only a position in userSession.loanRequests, so the position must
        // be valid when it is read.
        Intent intent = new Intent(this, LoanDetailActivity.class);
        intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST_POSITION, loanRequestPosition);
        this.startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions are offset by one here: position 1 maps to notifications index 0.
        clickedNotificationItem = this.notifications.get(position - 1);
        // 先查看MiaApplication中是否有缓存的对应orderId的loanRequest
        int loanRequestPosition = -1; // 待跳转的借款请求列表下标
        // 在缓存中查找对应orderId的loanRequest
        for (int i = 0; i < MiaApplication.userSession.loanRequests.size(); ++i) {
            if (MiaApplication.userSession.loanRequests.get(i).id.equals(clickedNotificationItem.orderId)) {
                loanRequestPosition = i;
                break;
            }
        }

        if (loanRequestPosition >= 0) {
            // 如果缓存中有对应orderId的loanRequest，则直接跳转到LoanDetailActivity
            jumpToLoanDetail(loanRequestPosition);
        } else {
            // 缓存中未存在对应orderId的loanRequest，则异步获取指定orderId的loanRequest
            showLoadingDialog();
            // The reply arrives later through the handler, which reads clickedNotificationItem to
            // check the order and open it.
            sendOrderFetchRequest();
        }
    }

    @Override
    public void onLoadMore() {
    }

    private void onLoad() {
        // Ends the pull-refresh state and shows the current time, formatted with DATE_TIME_FORMAT,
        // as the last refresh time.
        xlvNotifications.stopRefresh();
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_TIME_FORMAT);
        String timeNow = sdf.format(new Date());
        xlvNotifications.setRefreshTime(timeNow);
    }

    @Override
    public void onRefresh() {
        // Sends the fetch and at once ends the pull state; the list itself updates only when the
        // fetch reply reaches the handler.
        refreshNotificationFeeds();
        onLoad();
    }
}
