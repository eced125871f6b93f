/*
 * Shows one loan request from the session's list in full and lets the user act on it according to
 * their relation to the loan and its status. onCreate resolves the request from the intent's list
 * position, shows a loading dialog and asks the server for the order's current details. The screen
 * is inflated only once that fetch succeeds; comments are then fetched and click listeners are
 * bound. Replies are handled in the inherited handler, which dispatches on the route id to one
 * process method per route. The relation and status choose the layout, the status icon and text,
 * and the tags on the two action buttons, and onClick reads those tags to decide what each tap
 * does.
 */
package com.obnovan.MiaAndroid.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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
import com.obnovan.MiaAndroid.models.LoanDetailButtonType;
import com.obnovan.MiaAndroid.models.LoanRelationType;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.models.LoanStatus;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;
import com.obnovan.MiaAndroid.models.response.CommentResponse;
import com.obnovan.MiaAndroid.models.response.LikeResponse;
import com.obnovan.MiaAndroid.models.response.ListCommentResponse;
import com.obnovan.MiaAndroid.models.response.MiaResponseCode;
import com.obnovan.MiaAndroid.models.response.OrderResponse;
import com.obnovan.MiaAndroid.resources.CommentItemView;
import com.obnovan.MiaAndroid.resources.FullScreenImageFragment;
import com.obnovan.MiaAndroid.resources.IdTextView;
import com.obnovan.MiaAndroid.resources.LoanDetailView;
import com.obnovan.MiaAndroid.resources.LoanPhotoView;
import com.obnovan.MiaAndroid.weiboapi.WeiboApi;
import com.obnovan.MiaAndroid.wxapi.WechatApi;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * A single click listener for every tappable view on the screen. onClick tells the views apart by
 * id, and tells the two action buttons apart by the LoanDetailButtonType stored in their tags.
 */
public class LoanDetailActivity extends MiaBaseActivity implements View.OnClickListener {

    /**
     * Index into MiaApplication.userSession.loanRequests, or -1 when the intent carries none. It
     * is an int, so the cancel path's remove call takes the index overload and removes by
     * position. After that removal, every later entry shifts down by one.
     */
    private int loanRequestPosition;
    /**
     * The object held in the shared session list itself, not a copy. copyFromOrderResponse, the
     * comment count and the like state are therefore written into that list's entry.
     */
    private LoanRequest loanRequest;

    /**
     * Zero until setContentView(), called from renderScreen, picks a layout. onResume uses a
     * non-zero value as its sign that the screen has been built. fillInterestSummary compares it
     * with layout_loan_detail_view_2 to decide whether to fill the amount summary.
     */
    private int contentViewId = 0;
    /**
     * Latest list from a successful COMMENT_FETCH. Only its first three entries are drawn on this
     * screen.
     */
    private ArrayList<CommentResponse> comments;
    /**
     * Read from the intent only when the position is valid. When true, back navigation opens the
     * main page with this flag instead of returning to the previous screen.
     */
    private boolean hasNewLoanRequest = false;

    /**
     * Read from the intent. When true, renderScreen opens the share dialog as soon as the first
     * successful fetch has filled the screen.
     */
    private boolean showShareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //拿参数
        if (this.getIntents()) {
            // The layout depends on the fetched order, so nothing is inflated here. If getIntents
            // rejects the position, no request is sent and no layout is set. setMessageHandler
            // must have run before the ORDER_FETCH reply is dispatched, because
            // processOrderFetchResponse is reached only through that handler.
            showLoadingDialog();
            this.sendOrderFetchRequest(); //拉订单详情
            this.setMessageHandler();
            //等OrderFetch回来后才能渲染，所以没处理代码
        }
    }

    /**
     * The order of these calls matters. setContentView inflates the layout that initViews
     * searches; initViews assigns the view fields that fillViewData writes to. The share dialog
     * comes last so that it opens over a filled screen.
     */
    private void renderScreen() {
        this.setContentView();
        this.initViews();
        this.fillViewData();
        if (showShareDialog) {
            this.showShareDialog();
        }
    }

    /**
     * Accepts the position only if it indexes an existing entry. For example, with three loans in
     * the session, positions 0 to 2 pass, while -1 (no extra) or 3 are logged and make onCreate
     * skip the fetch. showShareDialog is read in either case. hasNewLoanRequest is read only when
     * the position is valid.
     */
    private boolean getIntents() {
        showShareDialog = this.getIntent().getBooleanExtra(Constants.INTENT_KEY_LOAN_DETAIL_SHOW_SHARE_DIALOG, false);
        loanRequestPosition = this.getIntent().getIntExtra(Constants.INTENT_KEY_LOAN_REQUEST_POSITION, -1);
        if (loanRequestPosition != -1 && loanRequestPosition < MiaApplication.userSession.loanRequests.size()) {
            loanRequest = MiaApplication.userSession.loanRequests.get(loanRequestPosition);
            hasNewLoanRequest = this.getIntent().getBooleanExtra(Constants.INTENT_KEY_NEW_LOAN_REQUEST, false);
            return true;
        } else {
            Logger.getLogger().e("借款请求的位置非法position=" + loanRequestPosition);
            return false;
        }
    }

    /**
     * WITHDRAWN and OVERDUE use layout_loan_detail_view_2; every other listed status uses
     * layout_loan_detail_view_1. For BORROWER, a status outside both lists sets no layout, and
     * contentViewId stays 0. For LENDER, such a status falls back to layout_loan_detail_view_1.
     * FRIEND_* and OTHER always get layout_loan_detail_view_1. A borrower's PARTIALLY_PAYBACK
     * uses layout_loan_detail_view_2, as WITHDRAWN does.
     */
    private void setContentView() {
        switch (loanRequest.loanRelationType) {
            case BORROWER:
                switch (loanRequest.loanStatus) {
                    case INITIATED:
                    case SENT:
                    case PARTIALLY_FUNDED:
                    case LOCKED:
                    case FUNDED:
                    case REFUNDING:
                    case REFUNDED:
                    case WITHDRAWING:
                    case WITHDRAWING_PAYOUTING:
                    case PAYBACKED:
                    case CLOSE_PAYOUTING:
                    case CLOSED:
                    case EXPIRED: {
                        setContentView(R.layout.layout_loan_detail_view_1);
                        contentViewId = R.layout.layout_loan_detail_view_1;
                        break;
                    }
                    case WITHDRAWN:
                    case PARTIALLY_PAYBACK:
                    case OVERDUE: {
                        setContentView(R.layout.layout_loan_detail_view_2);
                        contentViewId = R.layout.layout_loan_detail_view_2;
                        break;
                    }
                    default:
                        Logger.getLogger().e("Unhandled status for BORROWER: " + loanRequest.loanStatus);
                }
                break;
            case LENDER:
                switch (loanRequest.loanStatus) {
                    case INITIATED:
                    case SENT:
                    case PARTIALLY_FUNDED:
                    case LOCKED:
                    case FUNDED:
                    case REFUNDING:
                    case REFUNDED:
                    case WITHDRAWING:
                    case WITHDRAWING_PAYOUTING:
                    case PAYBACKED:
                    case CLOSE_PAYOUTING:
                    case CLOSED: {
                        setContentView(R.layout.layout_loan_detail_view_1);
                        contentViewId = R.layout.layout_loan_detail_view_1;
                        break;
                    }
                    case WITHDRAWN:
                    case OVERDUE: {
                        setContentView(R.layout.layout_loan_detail_view_2);
                        contentViewId = R.layout.layout_loan_detail_view_2;
                        break;
                    }
                    default:
                        Logger.getLogger().e("Unhandled status for BORROWER: " + loanRequest.loanStatus + ", setContentView=layout_loan_detail_view_1");
                        setContentView(R.layout.layout_loan_detail_view_1);
                        contentViewId = R.layout.layout_loan_detail_view_1;
                }
                break;
            case FRIEND_NOT_SEND_TO_ME:
            case FRIEND_SEND_TO_ME:
            case OTHER:
                setContentView(R.layout.layout_loan_detail_view_1);
                contentViewId = R.layout.layout_loan_detail_view_1;
                break;
            // A relation outside the listed cases sets no layout, so contentViewId stays 0 and
            // onResume will not refresh.
            default:
        }
    }

    /**
     * Binds the view fields to whichever layout setContentView chose. findViewById returns null
     * for an id that layout does not contain. Because of this, this call must follow
     * setContentView and must come before any method that writes to these fields.
     */
    private void initViews() {
        ivQSign = (ImageView) this.findViewById(R.id.iv_q_sign);
        tvStatus = (TextView) this.findViewById(R.id.tv_status);
        lpvLoanPhoto = (LoanPhotoView) this.findViewById(R.id.lpv_loan_photo);
        itvLoanerName = (IdTextView) this.findViewById(R.id.itv_loaner_name);
        tvRemainingDebtDays = (TextView) this.findViewById(R.id.tv_remaining_debt_days);
        tvLabelInvestedAmount = (TextView) this.findViewById(R.id.tv_label_invested_amount);
        tvInvestedAmount = (TextView) this.findViewById(R.id.tv_invested_amount);
        tvCurrentInterest = (TextView) this.findViewById(R.id.tv_current_interest);
        tvLabelNowToCloseTotal = (TextView) this.findViewById(R.id.tv_label_now_to_close_total);
        // The field named for principal-and-interest is bound to the tv_now_to_close_total view.
        // fillInterestSummary writes the total owed or due into it.
        tvCurrentPrincipalAndInterest = (TextView) this.findViewById(R.id.tv_now_to_close_total);
        ldvLoanDetail = (LoanDetailView) this.findViewById(R.id.ldv_loan_detail);
        rlIouProtocol = (RelativeLayout) this.findViewById(R.id.rl_iou_protocol);
        tvWordsForFriends = (TextView) this.findViewById(R.id.tv_words_for_friends);
        tvComments = (TextView) this.findViewById(R.id.tv_comments);
        ivCommentBackground = (ImageView) this.findViewById(R.id.iv_comment_background);
        llComments = (LinearLayout) this.findViewById(R.id.ll_comments);
        civCommentLine1 = (CommentItemView) this.findViewById(R.id.civ_comment_line_1);
        civCommentLine2 = (CommentItemView) this.findViewById(R.id.civ_comment_line_2);
        civCommentLine3 = (CommentItemView) this.findViewById(R.id.civ_comment_line_3);
        tvCommentMore = (TextView) this.findViewById(R.id.tv_comment_more);
        tvLikes = (TextView) this.findViewById(R.id.tv_likes);
        btn1 = (Button) this.findViewById(R.id.btn1);
        btn2 = (Button) this.findViewById(R.id.btn2);
    }

    /**
     * The Handler is built with the no-argument constructor, so it is bound to the looper of the
     * thread that creates it. onCreate runs on the UI thread, so the process methods also run
     * there and may touch views directly. Only the ORDER_FETCH and ORDER_CANCEL branches dismiss
     * the loading dialog, because those are the two requests that showed one. Comment and like
     * replies run without a dialog.
     */
    public void setMessageHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == MiaApiRoute.ORDER_FETCH.id) {
                    LoanDetailActivity.this.dismissLoadingDialog();
                    LoanDetailActivity.this.processOrderFetchResponse(msg);
                } else if (msg.what == MiaApiRoute.COMMENT_FETCH.id) {
                    LoanDetailActivity.this.processCommentFetchResponse(msg);
                } else if (msg.what == MiaApiRoute.LIKE_CREATE.id) {
                    LoanDetailActivity.this.processLikeCreateResponse(msg);
                } else if (msg.what == MiaApiRoute.ORDER_CANCEL.id) {
                    LoanDetailActivity.this.dismissLoadingDialog();
                    LoanDetailActivity.this.processOrderCancelResponse(msg);
                } else {
                    Logger.getLogger().w("未知消息：" + msg.toString());
                }
            }
        };
    }

    /**
     * On a normal reply, msg.obj holds the JSON text that Gson parses into an OrderResponse. A
     * success code with a matching orderId copies the fresh order into loanRequest, builds the
     * screen, binds listeners and then asks for comments. An orderId that differs from
     * loanRequest.id, or any non-success code, shows an alert, and the screen stays unbuilt.
     */
    private void processOrderFetchResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            OrderResponse orderResponse = new Gson().fromJson(msg.obj.toString(), OrderResponse.class);
            if (orderResponse.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                // Guards against applying another order's data to this entry. The alert text
                // carries both ids so that the mismatch can be read on screen.
                if (!orderResponse.orderId.equals(loanRequest.id)) {
                    String errorMessage = "查询订单返回的 orderId=" + orderResponse.orderId + "不等于提交的 loanRequest.id=" + loanRequest.id;
                    Logger.getLogger().e(errorMessage);
                    MiaCommon.showAlertDialog(errorMessage, LoanDetailActivity.this);
                } else {
                    loanRequest.copyFromOrderResponse(orderResponse);
                    this.renderScreen(); //只有在orderResponse回来以后才进行视图加载
                    // Listeners are bound only after renderScreen, because the view fields are
                    // null until initViews has run against the new layout.
                    this.setOnClickListener();

                    // Sent last because processCommentFetchResponse writes into tvComments and the
                    // comment rows, which exist only after renderScreen.
                    this.sendCommentFetchRequest();
                }
            } else {
                Logger.getLogger().d(orderResponse.status.code + "," + orderResponse.status.detail);
                MiaCommon.showAlertDialog(orderResponse.status.detail, LoanDetailActivity.this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    /**
     * Replaces the cached comment list and shows up to three of its entries. Each branch also
     * hides every row it does not fill, so a refresh that returns fewer comments than before hides
     * the stale rows. A failure code shows the server's detail text in an alert and leaves the
     * previous rows as they were.
     */
    private void processCommentFetchResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            ListCommentResponse response = new Gson().fromJson(msg.obj.toString(), ListCommentResponse.class);
            if (response.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                comments = response.commentResponses;
                int numberOfComments = comments.size();
                // The count is stored on the shared loan as well as shown. The fillViewData call
                // in onResume reads loanRequest.commentCount, so it shows this fetched value
                // rather than an older one.
                loanRequest.commentCount = numberOfComments;
                tvComments.setText(String.valueOf(numberOfComments));
                // For example, 2 comments show rows 1 and 2 and hide row 3 and the "more" label. 4
                // comments show all three rows plus the "more" label. 0 comments hide the
                // background image and every row.
                if (numberOfComments > 0) {
                    ivCommentBackground.setVisibility(View.VISIBLE);
                    civCommentLine1.fillViewData(comments.get(0));
                    civCommentLine1.setVisibility(View.VISIBLE);
                    if (numberOfComments > 1) {
                        civCommentLine2.fillViewData(comments.get(1));
                        civCommentLine2.setVisibility(View.VISIBLE);
                        if (numberOfComments > 2) {
                            civCommentLine3.fillViewData(comments.get(2));
                            civCommentLine3.setVisibility(View.VISIBLE);
                            if (numberOfComments > 3) {
                                tvCommentMore.setVisibility(View.VISIBLE);
                            } else {
                                tvCommentMore.setVisibility(View.GONE);
                            }
                        } else {
                            civCommentLine3.setVisibility(View.GONE);
                            tvCommentMore.setVisibility(View.GONE);
                        }
                    } else {
                        civCommentLine2.setVisibility(View.GONE);
                        civCommentLine3.setVisibility(View.GONE);
                        tvCommentMore.setVisibility(View.GONE);
                    }
                } else {
                    ivCommentBackground.setVisibility(View.GONE);
                    civCommentLine1.setVisibility(View.GONE);
                    civCommentLine2.setVisibility(View.GONE);
                    civCommentLine3.setVisibility(View.GONE);
                    tvCommentMore.setVisibility(View.GONE);
                }
            } else {
                Logger.getLogger().d(response.status.code + "," + response.status.detail);
                MiaCommon.showAlertDialog(response.status.detail, LoanDetailActivity.this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    /**
     * The reply only confirms success; the new state comes from flipping the cached
     * isLikedByCaller flag and adjusting likeCount by one. For example, an unliked loan with
     * likeCount 5 becomes liked with 6 and a red heart. A second successful tap returns it to 5
     * with a grey heart.
     */
    private void processLikeCreateResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            LikeResponse likeResponse = new Gson().fromJson(msg.obj.toString(), LikeResponse.class);
            if (likeResponse.status.code == MiaResponseCode.COMMON_SUCCESS.code) {
                if (!loanRequest.isLikedByCaller) {
                    loanRequest.isLikedByCaller = true;
                    loanRequest.likeCount++;
                    Drawable activeRedHeart = this.getResources().getDrawable(R.drawable.heart_active);
                    // setCompoundDrawables draws a drawable using its bounds, so the bounds are
                    // set to the intrinsic size first. Without this, the heart would have empty
                    // bounds.
                    activeRedHeart.setBounds(0, 0, activeRedHeart.getIntrinsicWidth(), activeRedHeart.getIntrinsicHeight()); // 设置边界
                    tvLikes.setCompoundDrawables(activeRedHeart, null, null, null);
                    tvLikes.setText(String.valueOf(loanRequest.likeCount));
                } else {
                    loanRequest.isLikedByCaller = false;
                    loanRequest.likeCount--;
                    Drawable inactiveGreyHeart = this.getResources().getDrawable(R.drawable.heart_inactive);
                    inactiveGreyHeart.setBounds(0, 0, inactiveGreyHeart.getIntrinsicWidth(), inactiveGreyHeart.getIntrinsicHeight()); // 设置边界
                    tvLikes.setCompoundDrawables(inactiveGreyHeart, null, null, null);
                    tvLikes.setText(String.valueOf(loanRequest.likeCount));
                }
            } else {
                Logger.getLogger().d(likeResponse.status.code + "," + likeResponse.status.detail);
                MiaCommon.showAlertDialog(likeResponse.status.detail, LoanDetailActivity.this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    //订单取消接口调用返回
    private void processOrderCancelResponse(Message msg) {
        if (msg.arg1 == MiaApiService.NORMAL_RESPONSE) {
            OrderResponse orderResponse = new Gson().fromJson(msg.obj.toString(), OrderResponse.class);
            if (orderResponse.status.code == MiaResponseCode.COMMON_SUCCESS.code) {

                MiaApplication.userSession.loanRequests.remove(loanRequestPosition);
                //退出当前页
                finish();
            } else {
                Logger.getLogger().d(orderResponse.status.code + "," + orderResponse.status.detail);
                MiaCommon.showAlertDialog(orderResponse.status.detail, LoanDetailActivity.this);
            }
        } else {
            Logger.getLogger().w("未知消息：" + msg.toString());
        }
    }

    /**
     * Writes the loan into the bound views. It runs from renderScreen and again from every
     * onResume after a layout is chosen, so it sets each of these views' text and drawables afresh
     * on every call.
     */
    private void fillViewData() {
        // The invested-amount reminder appears only for a lender whose loan is PARTIALLY_FUNDED,
        // LOCKED or FUNDED and whose principal string is present and non-empty. The principal must
        // also not truncate to zero. For example, "1500.75" shows 1500 yuan, while "0.5" truncates
        // to 0 and takes the hiding branch.
        if (loanRequest.loanRelationType == LoanRelationType.LENDER
                && (loanRequest.loanStatus == LoanStatus.PARTIALLY_FUNDED
                || loanRequest.loanStatus == LoanStatus.LOCKED
                || loanRequest.loanStatus == LoanStatus.FUNDED)
                && loanRequest.principal != null
                && !loanRequest.principal.isEmpty()
                && Double.valueOf(loanRequest.principal).intValue() != 0) {
            // This local variable is bound to tv_reminder_invested_amount. It is separate from the
            // tvInvestedAmount field, which initViews binds to tv_invested_amount.
            TextView tvInvestedAmount = (TextView) this.findViewById(R.id.tv_reminder_invested_amount);
            tvInvestedAmount.setVisibility(View.VISIBLE);
            tvInvestedAmount.setText("您已投资" + Double.valueOf(loanRequest.principal).intValue() + "元");
        } else {
            TextView tvInvestedAmount = (TextView) this.findViewById(R.id.tv_reminder_invested_amount);
            // The lookup may return null when the chosen layout has no reminder view, so the view
            // is hidden only if it was found.
            if (tvInvestedAmount != null) {
                tvInvestedAmount.setVisibility(View.GONE);
            }
        }

        // Status text, icon and button tags are set before the amount summary. Both calls depend
        // only on loanRequest and contentViewId.
        this.setStatusAndButtons();
        this.fillInterestSummary();

        switch (loanRequest.loanRelationType) {
            // A borrower sees a fixed label for themself, but still gets their own user id on the
            // name view. Lenders and friends see the loaner's name with the loaner's id.
            case BORROWER:
                itvLoanerName.setText("我");
                itvLoanerName.setUserId(loanRequest.loanerId);
                break;
            case LENDER:
            case FRIEND_NOT_SEND_TO_ME: // 【你的朋友 xxx 发起了借款请求】
            case FRIEND_SEND_TO_ME: // 【你的朋友 xxx 向你发起了借款请求】
                itvLoanerName.setText(loanRequest.loanerName);
                itvLoanerName.setUserId(loanRequest.loanerId);
                break;
            // Any other relation, such as OTHER, shows the name but turns off clicks on the name
            // view.
            default:
                itvLoanerName.setText(loanRequest.loanerName);
                itvLoanerName.setClickable(false);
                break;
        }

        lpvLoanPhoto.fillViewData(loanRequest);
        ldvLoanDetail.fillViewData(loanRequest);

        tvWordsForFriends.setText(loanRequest.wordsForFriends);
        tvComments.setText(String.valueOf(loanRequest.commentCount));
        tvLikes.setText(String.valueOf(loanRequest.likeCount));
        // The heart matches the cached like flag. This is the same drawable choice that
        // processLikeCreateResponse makes after a tap.
        if (loanRequest.isLikedByCaller) {
            Drawable activeRedHeart = this.getResources().getDrawable(R.drawable.heart_active);
            activeRedHeart.setBounds(0, 0, activeRedHeart.getIntrinsicWidth(), activeRedHeart.getIntrinsicHeight()); // 设置边界
            tvLikes.setCompoundDrawables(activeRedHeart, null, null, null);
        } else {
            Drawable inactiveGreyHeart = this.getResources().getDrawable(R.drawable.heart_inactive);
            inactiveGreyHeart.setBounds(0, 0, inactiveGreyHeart.getIntrinsicWidth(), inactiveGreyHeart.getIntrinsicHeight()); // 设置边界
            tvLikes.setCompoundDrawables(inactiveGreyHeart, null, null, null);
        }
    }

    private void fillInterestSummary() {
        // The amount summary is filled only in layout_loan_detail_view_2, which setContentView
        // picks for WITHDRAWN and OVERDUE (and a borrower's PARTIALLY_PAYBACK).
        if (contentViewId == R.layout.layout_loan_detail_view_2) {
            if (loanRequest.loanRelationType == LoanRelationType.BORROWER) {
                tvLabelInvestedAmount.setText("已收金额");
                tvLabelNowToCloseTotal.setText("应还总额");
                // The settled total comes from finalPrincipalAndInterest for PAYBACKED,
                // CLOSE_PAYOUTING and CLOSED, and from currentPrincipalAndInterest otherwise.
                // Interest is that total minus principal. For example, a total of 1050.5 and a
                // principal of "1000" show "￥1000", "￥50.50" and "￥1050.50".
                Double currentPrincipalAndInterest = (loanRequest.loanStatus == LoanStatus.PAYBACKED || loanRequest.loanStatus == LoanStatus.CLOSE_PAYOUTING
                        || loanRequest.loanStatus == LoanStatus.CLOSED) ? Double.valueOf(loanRequest.finalPrincipalAndInterest) : Double.valueOf(loanRequest.currentPrincipalAndInterest);
                Double currentInterest = currentPrincipalAndInterest - Double.valueOf(loanRequest.principal);
                tvInvestedAmount.setText("￥" + loanRequest.principal);
                tvCurrentInterest.setText("￥" + String.format("%.02f", currentInterest));
                tvCurrentPrincipalAndInterest.setText("￥" + String.format("%.02f", currentPrincipalAndInterest));
            } else if (loanRequest.loanRelationType == LoanRelationType.LENDER) {
                tvLabelInvestedAmount.setText("已投金额");
                tvLabelNowToCloseTotal.setText("应收总额");
                Double currentPrincipalAndInterest = (loanRequest.loanStatus == LoanStatus.PAYBACKED || loanRequest.loanStatus == LoanStatus.CLOSE_PAYOUTING
                        || loanRequest.loanStatus == LoanStatus.CLOSED) ? Double.valueOf(loanRequest.finalPrincipalAndInterest) : Double.valueOf(loanRequest.currentPrincipalAndInterest);
                Double currentInterest = currentPrincipalAndInterest - Double.valueOf(loanRequest.principal);
                tvInvestedAmount.setText("￥" + loanRequest.principal);
                tvCurrentInterest.setText("￥" + String.format("%.02f", currentInterest));
                tvCurrentPrincipalAndInterest.setText("￥" + String.format("%.02f", currentPrincipalAndInterest));
            }
            // A null day count hides the line. Otherwise, 3 shows "in 3 days", 0 shows the
            // due-date text, and -2 is negated to show "2 days overdue".
            if (loanRequest.remainingDebtDays == null) {
                tvRemainingDebtDays.setVisibility(View.GONE);
            } else {
                if (loanRequest.remainingDebtDays > 0) {
                    tvRemainingDebtDays.setText(loanRequest.remainingDebtDays + "天后还款");
                } else if (loanRequest.remainingDebtDays == 0) {
                    tvRemainingDebtDays.setText("还款日");
                } else {
                    tvRemainingDebtDays.setText("已逾期" + -loanRequest.remainingDebtDays + "天");
                }
            }
        }
    }

    /**
     * Every view here reports to onClick, which dispatches on view id. The yearly-interest info
     * icon is looked up inside the loan detail view rather than in the activity layout.
     */
    private void setOnClickListener() {
        lpvLoanPhoto.setOnClickListener(this);
        tvComments.setOnClickListener(this);
        tvLikes.setOnClickListener(this);
        llComments.setOnClickListener(this);
        rlIouProtocol.setOnClickListener(this);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        ldvLoanDetail.findViewById(R.id.iv_yearly_interest_info).setOnClickListener(this);
    }

    private void setStatusAndButtons() {
        // Each relation-and-status case sets the status icon and text, and for each button either
        // hides it or sets both its label and its tag. The label is the LoanDetailButtonType's
        // toString, and the tag is the enum that onClick casts back. A status with no case shows
        // an alert and leaves the buttons as the layout defined them.
        switch (loanRequest.loanRelationType) {
            case BORROWER:
                switch (loanRequest.loanStatus) {
                    case INITIATED:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        tvStatus.setText("借款请求已创建，请及时发送给好友");
                        // Only a borrower's INITIATED and SENT cases give btn1 a tag. In every
                        // other case shown here, btn1 is hidden.
                        btn1.setText(LoanDetailButtonType.CANCEL_ON_INIT.toString());
                        btn1.setTag(LoanDetailButtonType.CANCEL_ON_INIT);
                        btn2.setText(LoanDetailButtonType.SEND_TO_FRIEND.toString());
                        btn2.setTag(LoanDetailButtonType.SEND_TO_FRIEND);
                        break;
                    case SENT:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        tvStatus.setText("借款请求已发送，等待好友回复中");
                        btn1.setText(LoanDetailButtonType.CANCEL_ON_SENT.toString());
                        btn1.setTag(LoanDetailButtonType.CANCEL_ON_SENT);
                        btn2.setText(LoanDetailButtonType.SEND_TO_MORE_FRIENDS.toString());
                        btn2.setTag(LoanDetailButtonType.SEND_TO_MORE_FRIENDS);
                        break;
                    case PARTIALLY_FUNDED:
                    case LOCKED:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        tvStatus.setText("借款还未筹满，发送给更多好友吧");
                        // A hidden button keeps no tag from this method. It cannot be tapped, so
                        // onClick never casts a missing tag for it.
                        btn1.setVisibility(View.GONE);
                        btn2.setText(LoanDetailButtonType.SEND_TO_MORE_FRIENDS.toString());
                        btn2.setTag(LoanDetailButtonType.SEND_TO_MORE_FRIENDS);
                        break;
                    case FUNDED:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_success));
                        tvStatus.setText("已收到借款，请及时提现");
                        btn1.setVisibility(View.GONE);
                        btn2.setText(LoanDetailButtonType.WITHDRAW.toString());
                        btn2.setTag(LoanDetailButtonType.WITHDRAW);
                        break;
                    case REFUNDING:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        tvStatus.setText("您未提现，2个工作日内您筹集的" + loanRequest.fundedAmount + "元将退还到投资人的出借银行卡");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case REFUNDED:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        tvStatus.setText("您未提现，您筹集的" + loanRequest.fundedAmount + "元已退还到投资人的出借银行卡");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case WITHDRAWING:
                    case WITHDRAWING_PAYOUTING:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        tvStatus.setText("您已提现，2个工作日内借款将到达您的银行账户");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case PAYBACKED:
                    case CLOSE_PAYOUTING:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_success));
                        tvStatus.setText("您已还款，2个工作日内" + loanRequest.fundedAmount + "元将还款到投资人的出借银行卡");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case CLOSED:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_success));
                        tvStatus.setText("您已成功还款" + loanRequest.finalPrincipalAndInterest + "元");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case EXPIRED:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        tvStatus.setText("筹款已过期");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case WITHDRAWN:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        btn1.setVisibility(View.GONE);
                        // The status text has four bands. Above Configuration.DAYS_TO_REMIND it
                        // just shows waiting. From 1 up to that limit it shows the days left. At 0
                        // it shows the due-date text. A negative count is logged with the payback
                        // timestamp and then shown with the same text as the due date.
                        if (loanRequest.remainingDebtDays > Configuration.DAYS_TO_REMIND) { //还款提醒期限之外
                            tvStatus.setText("等待还款中");
                        } else if (loanRequest.remainingDebtDays > 0) { //正常还款期内
                            tvStatus.setText("等待还款中，还有" + loanRequest.remainingDebtDays + "天到期");
                        } else if (loanRequest.remainingDebtDays == 0) { //还款日
                            tvStatus.setText("还款日已到，请及时还款");
                        } else if (loanRequest.remainingDebtDays < 0) { //逾期
                            Logger.getLogger().e("逾期订单处于 WITHDRAWN 状态：还款时间=" + loanRequest.paybackTimestamp + ", 按还款到期日处理");
                            tvStatus.setText("还款日已到，请及时还款");
                        }
                        // Only a count of exactly 0 offers on-time payback. Any other count,
                        // including a negative one, offers the advance-payback button. Both lead
                        // to jumpToPayBack.
                        if (loanRequest.remainingDebtDays == 0) {
                            btn2.setText(LoanDetailButtonType.PAY_BACK_ON_TIME.toString());
                            btn2.setTag(LoanDetailButtonType.PAY_BACK_ON_TIME);
                        } else {
                            btn2.setText(LoanDetailButtonType.PAY_BACK_ADVANCE.toString());
                            btn2.setTag(LoanDetailButtonType.PAY_BACK_ADVANCE);
                        }
                        break;
                    case OVERDUE:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_overdue));
                        tvStatus.setText("借款已逾期，请立刻还款");
                        btn1.setVisibility(View.GONE);
                        btn2.setText(LoanDetailButtonType.PAY_BACK_OVERDUE.toString());
                        btn2.setTag(LoanDetailButtonType.PAY_BACK_OVERDUE);
                        break;
                    case PARTIALLY_PAYBACK:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        // A borrower's PARTIALLY_PAYBACK picks its payback button with the same
                        // zero test as WITHDRAWN, and its status text comes from a string
                        // resource.
                        tvStatus.setText(this.getResources().getString(R.string.HINT_LOANER_PARTIALLY_PAYBACK));
                        btn1.setVisibility(View.GONE);
                        if (loanRequest.remainingDebtDays == 0) {
                            btn2.setText(LoanDetailButtonType.PAY_BACK_ON_TIME.toString());
                            btn2.setTag(LoanDetailButtonType.PAY_BACK_ON_TIME);
                        } else {
                            btn2.setText(LoanDetailButtonType.PAY_BACK_ADVANCE.toString());
                            btn2.setTag(LoanDetailButtonType.PAY_BACK_ADVANCE);
                        }
                        break;
                    default:
                        MiaCommon.showAlertDialog("Unexpected status for BORROWER: " + loanRequest.loanStatus.name(), LoanDetailActivity.this);
                }
                break;
            case LENDER:
                // A lender has no INITIATED or SENT case, so those statuses reach the default
                // alert.
                switch (loanRequest.loanStatus) {
                    case PARTIALLY_FUNDED:
                    case LOCKED:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_success));
                        tvStatus.setText("收到借款请求，快去帮助TA吧");
                        btn1.setVisibility(View.GONE);
                        btn2.setText(LoanDetailButtonType.HELP.toString());
                        btn2.setTag(LoanDetailButtonType.HELP);
                        break;
                    case FUNDED: // focus on loaner's withdrawing
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_success));
                        tvStatus.setText("您的借款已到达对方的米啊账户，等待对方提现中");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case REFUNDING:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        tvStatus.setText("借款人未提现，2个工作日内您投资的" + loanRequest.principal + "元将退还到您的出借银行卡");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case REFUNDED:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        tvStatus.setText("借款人未提现，您投资的" + loanRequest.principal + "元已退还到您的出借银行卡");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case WITHDRAWING:
                    case WITHDRAWING_PAYOUTING:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        tvStatus.setText(this.getResources().getString(R.string.HINT_INVESTOR_WITHDRAWING));
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case PAYBACKED:
                    case CLOSE_PAYOUTING:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        tvStatus.setText("借款人已还款，2个工作日内您投资的" + loanRequest.finalPrincipalAndInterest + "元将还到您的出借银行卡");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case CLOSED:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_success));
                        tvStatus.setText("借款人成功还款" + loanRequest.finalPrincipalAndInterest + "元，为友谊干杯");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case EXPIRED:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        tvStatus.setText("筹款已过期");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case WITHDRAWN:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        tvStatus.setText(this.getResources().getString(R.string.HINT_INVESTOR_WITHDRAWN));
                        // The lender text uses the same day bands as the borrower text above, with
                        // waiting-for-the-other-party wording.
                        if (loanRequest.remainingDebtDays > Configuration.DAYS_TO_REMIND) { //还款提醒期限之外
                            tvStatus.setText("等待对方还款中");
                        } else if (loanRequest.remainingDebtDays > 0) { //正常还款期内
                            tvStatus.setText("等待对方还款中，还有" + loanRequest.remainingDebtDays + "天到期");
                        } else if (loanRequest.remainingDebtDays == 0) { //还款日
                            tvStatus.setText("还款日已到");
                        } else if (loanRequest.remainingDebtDays < 0) { //逾期
                            Logger.getLogger().e("逾期订单处于 WITHDRAWN 状态：还款时间=" + loanRequest.paybackTimestamp + ", 按还款到期日处理");
                            tvStatus.setText("还款日已到");
                        }
                        btn1.setVisibility(View.GONE);
                        // Day 0 offers the on-time reminder. Any count at or below DAYS_TO_REMIND
                        // offers the advance reminder; this includes a negative count whenever it
                        // is at or below that limit. Above the limit, btn2 is hidden.
                        if (loanRequest.remainingDebtDays == 0) { // 还款日
                            btn2.setText(LoanDetailButtonType.REMIND_ON_TIME.toString());
                            btn2.setTag(LoanDetailButtonType.REMIND_ON_TIME);
                        } else if (loanRequest.remainingDebtDays <= Configuration.DAYS_TO_REMIND) { //还款提醒期限内
                            btn2.setText(LoanDetailButtonType.REMIND_ADVANCE.toString());
                            btn2.setTag(LoanDetailButtonType.REMIND_ADVANCE);
                        } else {
                            btn2.setVisibility(View.GONE);
                        }
                        break;
                    case OVERDUE:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_overdue));
                        tvStatus.setText("借款已逾期，米啊正在奋力催还中");
                        btn1.setVisibility(View.GONE);
                        btn2.setText(LoanDetailButtonType.REMIND_OVERDUE.toString());
                        btn2.setTag(LoanDetailButtonType.REMIND_OVERDUE);
                        break;
                    case PARTIALLY_PAYBACK:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        tvStatus.setText(this.getResources().getString(R.string.HINT_INVESTOR_PARTIALLY_PAYBACK));
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    default:
                        MiaCommon.showAlertDialog("Unexpected status for LENDER: " + loanRequest.loanStatus.name(), LoanDetailActivity.this);
                }
                break;
            case FRIEND_NOT_SEND_TO_ME: // 【你的朋友 xxx 发起了借款请求】
            case FRIEND_SEND_TO_ME: // 【你的朋友 xxx 向你发起了借款请求】
                // Both friend relations share these cases. Only SENT, PARTIALLY_FUNDED and LOCKED
                // offer the HELP button. EXPIRED shows the expired text, and every other listed
                // status shows that a friend has already helped. INITIATED has no case and reaches
                // the default alert.
                switch (loanRequest.loanStatus) {
                    case SENT:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        tvStatus.setText("收到借款请求，快去帮助TA吧");
                        btn1.setVisibility(View.GONE);
                        btn2.setText(LoanDetailButtonType.HELP.toString());
                        btn2.setTag(LoanDetailButtonType.HELP);
                        break;
                    case PARTIALLY_FUNDED:
                    case LOCKED:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        tvStatus.setText("收到借款请求，快去帮助TA吧");
                        btn1.setVisibility(View.GONE);
                        btn2.setText(LoanDetailButtonType.HELP.toString());
                        btn2.setTag(LoanDetailButtonType.HELP);
                        break;
                    case FUNDED:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_success));
                        tvStatus.setText("已有好友帮助TA");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case REFUNDING:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_success));
                        tvStatus.setText("已有好友帮助TA");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case REFUNDED:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_success));
                        tvStatus.setText("已有好友帮助TA");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case WITHDRAWING:
                    case WITHDRAWING_PAYOUTING:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_success));
                        tvStatus.setText("已有好友帮助TA");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case PAYBACKED:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_success));
                        tvStatus.setText("已有好友帮助TA");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case CLOSE_PAYOUTING:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_success));
                        tvStatus.setText("已有好友帮助TA");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case CLOSED:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_success));
                        tvStatus.setText("已有好友帮助TA");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case EXPIRED:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_normal));
                        tvStatus.setText("筹款已过期");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case WITHDRAWN:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_success));
                        tvStatus.setText("已有好友帮助TA");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case OVERDUE:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_success));
                        tvStatus.setText("已有好友帮助TA");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    case PARTIALLY_PAYBACK:
                        ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_success));
                        tvStatus.setText("已有好友帮助TA");
                        btn1.setVisibility(View.GONE);
                        btn2.setVisibility(View.GONE);
                        break;
                    default:
                        MiaCommon.showAlertDialog("Unexpected status for FRIEND_SENT_TO_ME: " + loanRequest.loanStatus.name(), LoanDetailActivity.this);
                }
                break;
            case OTHER:
                // OTHER does not look at the loan status at all. It always shows the same hint and
                // a HELP_OTHER button.
                ivQSign.setImageDrawable(this.getResources().getDrawable(R.drawable.q_sign_success));
                tvStatus.setText(this.getResources().getString(R.string.HINT_OTHER));
                btn1.setVisibility(View.GONE);
                btn2.setText(LoanDetailButtonType.HELP_OTHER.toString());
                btn2.setTag(LoanDetailButtonType.HELP_OTHER);
                break;
            default:
                MiaCommon.showAlertDialog("Unexpected loan relation: " + loanRequest.loanRelationType.name(), LoanDetailActivity.this);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks on tv_comments and ll_comments both open the comments page, and clicks on btn1
        // and btn2 both fall through to the tag-based switch below.
        switch (view.getId()) {
            case R.id.iv_yearly_interest_info:
                this.showLoanInterestReminder();
                break;
            case R.id.lpv_loan_photo:
                this.showFullScreenImages();
                break;
            case R.id.tv_comments:
            case R.id.ll_comments:
                this.jumpToComments();
                break;
            case R.id.tv_likes:
                this.sendLikeCreateRequest(); //Like的创建与取消接口一样
                break;
            case R.id.rl_iou_protocol:
                this.jumpToUserLoanProtocol(); //查看借款协议
                break;
            case R.id.btn1: //获取tag
            case R.id.btn2: {
                // The cast relies on setStatusAndButtons having tagged whichever button is
                // visible. Each tag case records a Umeng event first, except HELP_OTHER, and then
                // acts.
                LoanDetailButtonType loanDetailButtonType = (LoanDetailButtonType) view.getTag();
                switch (loanDetailButtonType) {
                    // Both cancel tags lead to the same confirmation dialog. Only the recorded
                    // analytics event differs.
                    case CANCEL_ON_INIT: //初始状态未发送
                        MobclickAgent.onEvent(this, UmengEvent.InitialCancelBorrowOnLoanDetail);
                        this.showConfirmCancelLoanDialog();
                        break;
                    case CANCEL_ON_SENT: //已发送但还没人帮你
                        MobclickAgent.onEvent(this, UmengEvent.SentCancelBorrowOnLoanDetail);
                        this.showConfirmCancelLoanDialog();
                        break;
                    case SEND_TO_FRIEND: //初始状态发送给好友
                        MobclickAgent.onEvent(this, UmengEvent.InitialSendOnLoanDetail);
                        // The loan is published on MiaApplication before the share dialog opens.
                        // It is cleared again by the dialog's finish button and by back
                        // navigation.
                        MiaApplication.loanRequestOnShare = loanRequest;
                        this.showShareDialog(); //分享订单
                        break;
                    case SEND_TO_MORE_FRIENDS: //已发送，发给更多好友
                        MobclickAgent.onEvent(this, UmengEvent.SentSendMoreOnLoanDetail);
                        MiaApplication.loanRequestOnShare = loanRequest;
                        this.showShareDialog(); //分享订单
                        break;
                    case WITHDRAW: //筹到款去提现
                        MobclickAgent.onEvent(this, UmengEvent.WithdrawOnLoanDetail);
                        this.jumpToWithdraw();
                        break;
                    case PAY_BACK_ADVANCE: //提前还款
                        MobclickAgent.onEvent(this, UmengEvent.PaybackAdvanceOnLoanDetail);
                        this.jumpToPayBack();
                        break;
                    case PAY_BACK_ON_TIME: //按时还款
                        MobclickAgent.onEvent(this, UmengEvent.PaybackOnTimeOnLoanDetail);
                        this.jumpToPayBack();
                        break;
                    case PAY_BACK_OVERDUE: //逾期未还
                        MobclickAgent.onEvent(this, UmengEvent.PaybackOverdueOnLoanDetail);
                        this.jumpToPayBack();
                        break;
                    case HELP: //出借帮助TA
                        MobclickAgent.onEvent(this, UmengEvent.LendOnLoanDetail);
                        this.jumpToFund();
                        break;
                    case HELP_OTHER: //非好友发起的借款
                        this.showHelpDialog();
                        break;
                    // The three reminder tags only record their analytics event and show a toast.
                    // This method sends no request for them.
                    case REMIND_ADVANCE: //提前提醒还款
                        MobclickAgent.onEvent(this, UmengEvent.RemindAdvanceOnLoanDetail);
                        MiaCommon.showNormalToast(this, "已发送提醒");
                        break;
                    case REMIND_ON_TIME: //按时提醒还款
                        MobclickAgent.onEvent(this, UmengEvent.RemindOnTimeOnLoanDetail);
                        MiaCommon.showNormalToast(this, "已发送提醒");
                        break;
                    case REMIND_OVERDUE: //逾期提醒还款
                        MobclickAgent.onEvent(this, UmengEvent.RemindOverdueOnLoanDetail);
                        MiaCommon.showNormalToast(this, "已发送提醒");
                        break;
                    default:
                        Logger.getLogger().e("未知的按钮类型" + loanDetailButtonType.toString());
                        break;
                }
            }
            break;
        }
    }

    /**
     * A notice for loans of the OTHER relation. The positive button opens LoanRequestActivity, and
     * the negative button has an empty handler, so tapping it just closes the dialog.
     */
    private void showHelpDialog() {
        new AlertDialog.Builder(this)
                .setTitle("友情提示")
                .setMessage("筹款不是你熟悉的朋友发起，去投资你的朋友或者找你的朋友投资你吧！")
                .setPositiveButton("我也想找朋友筹款", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LoanDetailActivity.this.jumpToLoanRequest();
                    }
                })
                .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * A full-width, focusable popup with the yearly-interest text. The transparent background
     * drawable lets touches outside the popup dismiss it, and the popup drops down from under the
     * action bar view.
     */
    private void showLoanInterestReminder() { //用户看到页面的部分区域被气泡卡片遮挡
        View customPopupWindowsView = LayoutInflater.from(LoanDetailActivity.this).inflate(R.layout.layout_drop_down_window, null);
        TextView tvInfo = (TextView) customPopupWindowsView.findViewById(R.id.tv_text);
        tvInfo.setText(this.getResources().getString(R.string.YEARLY_INTEREST_RATE_REMINDER));
        PopupWindow pwInfo = new PopupWindow(customPopupWindowsView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        pwInfo.setOutsideTouchable(true); // 设置这个窗口外部可点击
        pwInfo.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pwInfo.setAnimationStyle(R.style.PaymentDialogAnimation);
        pwInfo.showAsDropDown(getActionBarView());
    }

    /**
     * Finds the platform's action_bar_container view in the window's decor view, looking up its id
     * by name in the "android" package. The popup above uses the result as its anchor.
     */
    public View getActionBarView() {
        Window window = getWindow();
        View v = window.getDecorView();
        int resId = getResources().getIdentifier("action_bar_container", "id", "android");
        return v.findViewById(resId);
    }

    /**
     * Confirming shows the loading dialog and sends ORDER_CANCEL. The handler dismisses the dialog
     * when the reply arrives, and processOrderCancelResponse removes the loan and finishes on
     * success. The negative button does nothing beyond closing the dialog.
     */
    private void showConfirmCancelLoanDialog() {
        new AlertDialog.Builder(this)
                .setTitle("确认取消借款吗？")
                .setIcon(this.getResources().getDrawable(R.drawable.q_sign_warning))
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        LoanDetailActivity.this.showLoadingDialog();
                        LoanDetailActivity.this.sendOrderCancelRequest();
                    }
                })
                .setNegativeButton("不确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //ignore
                    }
                })
                .show();
    }

    /**
     * Hands the loan's image metadata to a dialog fragment that is shown through the support
     * fragment manager under a fixed tag.
     */
    private void showFullScreenImages() {
        FullScreenImageFragment imageFragment = new FullScreenImageFragment();
        imageFragment.setImageMetas(loanRequest.imageMetas);
        imageFragment.show(getSupportFragmentManager(), "full screen images");
    }

    /**
     * Builds a dialog with five share channels and a finish button. The click handlers read the
     * loanRequest field at tap time, so they see any update made after the dialog opened.
     */
    private void showShareDialog() {
        View dialogContent = LayoutInflater.from((LoanDetailActivity.this)).inflate(R.layout.layout_share_loan_popup, null);

        View icShareChannels = dialogContent.findViewById(R.id.ic_share_channels);
        TextView tvShareWechatFriend = (TextView) icShareChannels.findViewById(R.id.tv_share_wechat_friend);
        TextView tvShareWechatMoment = (TextView) icShareChannels.findViewById(R.id.tv_share_wechat_moment);
        TextView tvShareSms = (TextView) icShareChannels.findViewById(R.id.tv_share_sms);
        TextView tvShareWeibo = (TextView) icShareChannels.findViewById(R.id.tv_share_weibo);
        TextView tvShareLink = (TextView) icShareChannels.findViewById(R.id.tv_share_link);

        Button btnCompleteSharing = (Button) dialogContent.findViewById(R.id.btn_complete_sharing);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Dialog dialog = builder.create();
        // The custom layout is set after show(). Calling setContentView at this point replaces the
        // content that AlertDialog installs when it is first shown.
        dialog.show();
        dialog.setContentView(dialogContent);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Dims the screen behind the dialog to 85 percent.
        params.dimAmount = 0.85f;
        window.setAttributes(params);

        tvShareWechatFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Analytics events are recorded only for INITIATED and SENT loans. Loans in other
                // statuses are still shared, but no event is recorded.
                if (loanRequest.loanStatus == LoanStatus.INITIATED) {
                    MobclickAgent.onEvent(LoanDetailActivity.this, UmengEvent.InitialSendWechatFriendOnShare);
                } else if (loanRequest.loanStatus == LoanStatus.SENT) {
                    MobclickAgent.onEvent(LoanDetailActivity.this, UmengEvent.SentSendWechatFriendOnShare);
                }
                WechatApi.shareWebpage(LoanDetailActivity.this, loanRequest, false);
            }
        });

        tvShareWechatMoment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loanRequest.loanStatus == LoanStatus.INITIATED) {
                    MobclickAgent.onEvent(LoanDetailActivity.this, UmengEvent.InitialSendWechatMomentOnShare);
                } else if (loanRequest.loanStatus == LoanStatus.SENT) {
                    MobclickAgent.onEvent(LoanDetailActivity.this, UmengEvent.SentSendWechatMomentOnShare);
                }
                // The WeChat friend and moment entries differ only in the boolean passed to
                // shareWebpage.
                WechatApi.shareWebpage(LoanDetailActivity.this, loanRequest, true);
            }
        });

        tvShareSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loanRequest.loanStatus == LoanStatus.INITIATED) {
                    MobclickAgent.onEvent(LoanDetailActivity.this, UmengEvent.InitialSendContactFriendOnShare);
                } else if (loanRequest.loanStatus == LoanStatus.SENT) {
                    MobclickAgent.onEvent(LoanDetailActivity.this, UmengEvent.SentSendContactFriendOnShare);
                }
                // Opens contact selection without extras. SelectContactsActivity receives no loan
                // from this intent.
                LoanDetailActivity.this.startActivity(new Intent(LoanDetailActivity.this, SelectContactsActivity.class));
            }
        });

        tvShareWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeiboApi.shareWeiboPage(LoanDetailActivity.this, loanRequest);
            }
        });

        tvShareLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) LoanDetailActivity.this.getSystemService(CLIPBOARD_SERVICE);
                // Copies a plain-text message containing requestAmount and a link built from
                // miaHome, "/o/" and the loan id. For example, id 42 gives a link ending in
                // "/o/42?source=copyLink".
                ClipData clipData = ClipData.newPlainText("Request", "我发起了一笔借款，借款金额" + loanRequest.requestAmount
                        + "元，过来看看吧！" + MiaApplication.miaHome.toString() + "/o/" + loanRequest.id + "?source=copyLink");
                clipboardManager.setPrimaryClip(clipData);
                MiaCommon.showErrorToast(LoanDetailActivity.this, "借款信息已复制黏贴板");
            }
        });

        btnCompleteSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the dialog this way also clears the shared loan that the share buttons
                // published.
                dialog.dismiss();
                MiaApplication.loanRequestOnShare = null;
            }
        });
    }

    /**
     * Passes the whole loan as an intent extra under INTENT_KEY_LOAN_REQUEST. jumpToPayBack and
     * jumpToFund start their activities the same way.
     */
    private void jumpToWithdraw() {
        Intent intent = new Intent(LoanDetailActivity.this, WithdrawActivity.class);
        intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST, loanRequest);
        startActivity(intent);
    }

    private void jumpToPayBack() {
        Intent intent = new Intent(LoanDetailActivity.this, PayBackActivity.class);
        intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST, loanRequest);
        startActivity(intent);
    }

    /**
     * Asks for the comments of this order with a GET. The reply comes back under the COMMENT_FETCH
     * route and is handled by processCommentFetchResponse.
     */
    private void sendCommentFetchRequest() {
        ObnovanRequest request = new ObnovanRequest().addParameter("orderId", loanRequest.id);
        MiaApiHelper.sendRequest(LoanDetailActivity.this, MiaApiRoute.COMMENT_FETCH, request, Request.Method.GET);
    }

    /**
     * Sends a POST to the LIKE_CREATE route. processLikeCreateResponse decides whether the tap
     * liked or unliked the loan from the cached flag, not from the request.
     */
    private void sendLikeCreateRequest() {
        ObnovanRequest request = new ObnovanRequest().addParameter("orderId", loanRequest.id);
        MiaApiHelper.sendRequest(LoanDetailActivity.this, MiaApiRoute.LIKE_CREATE, request, Request.Method.POST);
    }

    /**
     * Unlike the other requests, the id is passed through String.valueOf before being added as
     * orderId.
     */
    private void sendOrderCancelRequest() {
        ObnovanRequest request = new ObnovanRequest().addParameter("orderId", String.valueOf(loanRequest.id));
        MiaApiHelper.sendRequest(LoanDetailActivity.this, MiaApiRoute.ORDER_CANCEL, request, Request.Method.POST);
    }

    /**
     * The first request this page makes. Its reply decides whether the screen is built at all.
     */
    private void sendOrderFetchRequest() {
        ObnovanRequest request = new ObnovanRequest().addParameter("orderId", loanRequest.id);
        MiaApiHelper.sendRequest(LoanDetailActivity.this, MiaApiRoute.ORDER_FETCH, request, Request.Method.GET);
    }

    /**
     * The protocol page receives only the loan's iouVersion, under
     * INTENT_KEY_IOU_CONTRACT_VERSION.
     */
    private void jumpToUserLoanProtocol() {
        Intent intent = new Intent(LoanDetailActivity.this, UserLoanProtocolActivity.class);
        intent.putExtra(Constants.INTENT_KEY_IOU_CONTRACT_VERSION, loanRequest.iouVersion);
        startActivity(intent);
    }

    private void jumpToFund() {
        Intent intent = new Intent(LoanDetailActivity.this, FundActivity.class);
        intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST, loanRequest);
        startActivity(intent);
    }

    /**
     * The comments page receives only the loan id, not the loan object.
     */
    private void jumpToComments() {
        Intent intent = new Intent(LoanDetailActivity.this, CommentsActivity.class);
        intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST_ID, loanRequest.id);
        startActivity(intent);
    }

    private void jumpToLoanRequest() {
        Intent createLoanRequestIntent = new Intent(LoanDetailActivity.this, LoanRequestActivity.class);
        startActivity(createLoanRequestIntent);
    }

    /**
     * Forwards the new-loan flag, so the main page receives the same value this page was opened
     * with.
     */
    private void jumpToMainPage() {
        Intent intent = new Intent(LoanDetailActivity.this, MainPageActivity.class);
        intent.putExtra(Constants.INTENT_KEY_NEW_LOAN_REQUEST, hasNewLoanRequest);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The onResume that follows onCreate runs while the order fetch is still pending and
        // contentViewId is 0, so it is skipped. Later returns to this page refetch comments and
        // redraw the loan, including a like or comment count changed elsewhere.
        if (contentViewId != 0) {
            this.sendCommentFetchRequest(); //在订单详情页面，返回调用，刷新评论数与点赞数
            this.fillViewData();
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the shared loan so that a pending share does not outlive this page. A new loan
        // request then goes to the main page, and this page is finished. Any other case falls back
        // to normal back navigation.
        MiaApplication.loanRequestOnShare = null;
        if (hasNewLoanRequest) {
            this.jumpToMainPage();
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The view fields below stay null until initViews runs against the chosen layout. Any of them
     * is also null when its id is missing from that layout.
     */
    private Button btn1;
    private Button btn2;

    private LoanDetailView ldvLoanDetail;
    private IdTextView itvLoanerName;
    private ImageView ivQSign;
    private ImageView ivCommentBackground;

    private TextView tvInvestedAmount;
    private TextView tvRemainingDebtDays;
    private TextView tvCurrentPrincipalAndInterest;
    private TextView tvCurrentInterest;
    private TextView tvLabelInvestedAmount;
    private TextView tvLabelNowToCloseTotal;
    private TextView tvStatus;
    private TextView tvWordsForFriends;
    private TextView tvComments;
    private TextView tvCommentMore;
    private TextView tvLikes;

    private LinearLayout llComments;
    private LoanPhotoView lpvLoanPhoto;
    private RelativeLayout rlIouProtocol;
    private CommentItemView civCommentLine1;
    private CommentItemView civCommentLine2;
    private CommentItemView civCommentLine3;

}
