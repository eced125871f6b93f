/*
 * Renders one loan request as a card and lets the user like it or open its comments. Every
 * constructor runs init, which inflates the card layout into this view and caches its children.
 * fillViewData then passes the cover and funding progress to the nested LoanPhotoView, and fills
 * in the name, counts, description, interest and payback date from the same LoanRequest. A tap on
 * the likes sends a like-create request and disables the like view until setItemRedHeart or
 * setItemGreyHeart turns it back on with a new count. The like request casts the view's context to
 * MiaBaseActivity, so the card must sit inside such an activity.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.activities.CommentsActivity;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.MiaApiHelper;
import com.obnovan.MiaAndroid.infrastructure.MiaApiRoute;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.models.request.ObnovanRequest;

import java.util.Calendar;

public class LoanInfoCardView extends LinearLayout {

    /**
     * The longest wordsForFriends text shown in full; a 75-character text is cut to its first 60
     * characters plus "...", 63 characters in all.
     */
    private static final int MAX_PREVIEW_LOAN_DESCRIPTION_LENGTH = 60;

    private LoanPhotoView lpvLoanPhoto;
    private IdTextView itvLoanerName;
    private TextView tvLikes;
    private TextView tvComments;
    private TextView tvWordsForFriends;
    private TextView tvYearlyInterest;
    private TextView tvPayBackDate;
    private TextView tvAction;

    public LoanInfoCardView(Context context) {
        super(context);

        init(context);
    }

    public LoanInfoCardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public LoanInfoCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    /**
     * Inflating with this view as the root attaches the layout's views as children, so the
     * findViewById calls below can resolve them; only this method sets these fields.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_loan_info_card, this);

        lpvLoanPhoto = (LoanPhotoView) findViewById(R.id.lpv_loan_photo);
        itvLoanerName = (IdTextView) findViewById(R.id.itv_loaner_name);
        tvLikes = (TextView) findViewById(R.id.tv_likes);
        tvComments = (TextView) findViewById(R.id.tv_comments);
        tvWordsForFriends = (TextView) findViewById(R.id.tv_words_for_friends);
        tvYearlyInterest = (TextView) findViewById(R.id.tv_yearly_interest);
        tvPayBackDate = (TextView) findViewById(R.id.tv_loan_duration);
        tvAction = (TextView) findViewById(R.id.tv_action);
    }

    /**
     * May be called again on the same card with another LoanRequest; each call replaces the click
     * listeners, so taps act on the request passed last. wordsForFriends must be non-null, since
     * its length is read.
     */
    public void fillViewData(final LoanRequest loanRequest) {
        // fill photo
        lpvLoanPhoto.fillViewData(loanRequest);

        // fill card info
        switch (loanRequest.loanRelationType) {
            // The caller's own loan shows a fixed self label instead of loanerName, still sets the
            // user id on the name view, and hides the action view.
            case BORROWER:
                itvLoanerName.setText("我");
                itvLoanerName.setUserId(loanRequest.loanerId);
                tvAction.setVisibility(View.GONE);
                break;

            case LENDER:
            case FRIEND_NOT_SEND_TO_ME:
            case FRIEND_SEND_TO_ME:
                itvLoanerName.setText(loanRequest.loanerName);
                itvLoanerName.setUserId(loanRequest.loanerId);
                // For lenders and friends, the action view is shown only while the loan is SENT or
                // PARTIALLY_FUNDED; every other status hides it.
                switch (loanRequest.loanStatus) {
                    case SENT:
                    case PARTIALLY_FUNDED:
                        tvAction.setVisibility(View.VISIBLE);
                        break;

                    default:
                        tvAction.setVisibility(View.GONE);
                }
                break;

            // For any other viewer the name is plain text: clicks and the background are removed,
            // and no user id is set.
            case OTHER:
                itvLoanerName.setText(loanRequest.loanerName);
                itvLoanerName.setClickable(false);
                itvLoanerName.setBackgroundResource(0);
                tvAction.setVisibility(View.GONE);
                break;

        }


        // 点赞，评论
        tvLikes.setText(String.valueOf(loanRequest.likeCount));
        tvComments.setText(String.valueOf(loanRequest.commentCount));
        tvComments.setBackgroundResource(R.drawable.selector_clickable);
        tvComments.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens CommentsActivity and passes the loan id under
                // INTENT_KEY_LOAN_REQUEST_ID.
                Intent intent = new Intent(getContext(), CommentsActivity.class);
                intent.putExtra(Constants.INTENT_KEY_LOAN_REQUEST_ID, loanRequest.id);
                getContext().startActivity(intent);
            }
        });

        if(loanRequest.wordsForFriends.length() > MAX_PREVIEW_LOAN_DESCRIPTION_LENGTH){
            tvWordsForFriends.setText(
                    loanRequest.wordsForFriends.substring(0, MAX_PREVIEW_LOAN_DESCRIPTION_LENGTH) + "...");
        }else {
            tvWordsForFriends.setText(loanRequest.wordsForFriends);
        }


        // The heart icon shows whether the caller has already liked this loan.
        if (loanRequest.isLikedByCaller) {
            Drawable img = getResources().getDrawable(R.drawable.heart_active);
            // setCompoundDrawables draws with the drawable's current bounds, so they are set to
            // its intrinsic size first; without bounds the icon would not appear.
            img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
            tvLikes.setCompoundDrawables(img, null, null, null);
        } else {
            Drawable img = getResources().getDrawable(R.drawable.heart_inactive);
            img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
            tvLikes.setCompoundDrawables(img, null, null, null);
        }

        tvLikes.setBackgroundResource(R.drawable.selector_clickable);
        // The view is made unclickable right after sending, which blocks repeated likes until
        // setItemRedHeart or setItemGreyHeart enables clicks again; a tap itself changes neither
        // the count nor the heart.
        tvLikes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoanInfoCardView.this.sendLikeCreateRequest(loanRequest.id);
                tvLikes.setClickable(false);
            }
        });


        // yearlyInterest is treated as a fraction: 0.085 times 100 is 8.5, formatted to two
        // decimals as "8.50", so the label ends in "8.50%".
        String yearlyInterestText = "年化利率" + String.format("%.02f", Double.valueOf(loanRequest.yearlyInterest) * 100.0) + "%";
        tvYearlyInterest.setText(yearlyInterestText);

        // paybackTimestamp is read as epoch milliseconds in the device's default time zone.
        // Calendar.MONTH counts from 0, hence the +1, and the parts are not zero-padded, so the
        // fifth of January ends in "1/5".
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(loanRequest.paybackTimestamp);

        String paybackDateText = "还款日期 "
                + calendar.get(Calendar.YEAR) + "/"
                + (calendar.get(Calendar.MONTH) + 1) + "/"
                + calendar.get(Calendar.DAY_OF_MONTH);
        tvPayBackDate.setText(paybackDateText);
    }

    /**
     * Switches to the active heart, takes the count from the given request, and makes the like
     * view clickable again.
     */
    public void setItemRedHeart(LoanRequest loanRequest) {
        Drawable img = getResources().getDrawable(R.drawable.heart_active);
        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
        tvLikes.setCompoundDrawables(img, null, null, null);
        tvLikes.setText(String.valueOf(loanRequest.likeCount));
        tvLikes.setClickable(true);

        invalidate();
    }

    /**
     * Same as setItemRedHeart, but sets the inactive heart for the not-liked state.
     */
    public void setItemGreyHeart(LoanRequest loanRequest) {
        Drawable img = getResources().getDrawable(R.drawable.heart_inactive);
        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
        tvLikes.setCompoundDrawables(img, null, null, null);
        tvLikes.setText(String.valueOf(loanRequest.likeCount));
        tvLikes.setClickable(true);

        invalidate();
    }

    /**
     * Sends the loan id as the orderId parameter of a POST to the like-create route and does not
     * handle the result here. getContext() must be a MiaBaseActivity, or the cast throws
     * ClassCastException.
     */
    private void sendLikeCreateRequest(String orderId) {
        ObnovanRequest request = new ObnovanRequest().addParameter("orderId", orderId);

        MiaApiHelper.sendRequest((MiaBaseActivity) getContext(),
                MiaApiRoute.LIKE_CREATE, request, Request.Method.POST);
    }
}
