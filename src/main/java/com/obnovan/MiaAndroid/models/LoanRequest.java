/*
 * Client-side model of a loan order, filled either through the full constructor or by
 * copyFromOrderResponse from an OrderResponse. copyFromOrderResponse maps server fields
 * one-to-one, decodes the status, relation and payback codes through their enums, and derives
 * remaining fund-raising days and hours and remaining debt days from the server's response time.
 * toString renders every field as JSON through Gson.
 */
package com.obnovan.MiaAndroid.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.obnovan.MiaAndroid.models.response.OrderResponse;

import java.io.Serializable;
import java.util.List;

public class LoanRequest implements Serializable {

    @NonNull
    public LoanRelationType loanRelationType;

    @Nullable
    public String id;

    @NonNull
    public String loanerName;

    public Long loanerId;

    @Nullable
    public Long investorId;

    @Nullable
    public String investorName;

    @NonNull
    public String idNumberFuzzed;

    @NonNull
    public Long releaseTimestamp;

    @NonNull
    public String wordsForFriends;

    @NonNull
    public String requestAmount;

    public String  principal;
    public String  dueDateTotalPrincipalAndInterest;
    public String  dueDateRemainingPrincipalAndInterest;
    public String  finalPrincipalAndInterest;

    public String currentPrincipalAndInterest;

    @NonNull
    public String yearlyInterest;

    @NonNull
    public Long paybackTimestamp;

    @NonNull
    public PaybackMethodType paybackMethodType;

    @NonNull
    public LoanStatus loanStatus;

    @Nullable
    public String localDefaultPhotoPath;

    public List<ImageMeta> imageMetas;

    public Integer remainingFundRaisingDays;

    public Integer remainingFundRaisingHours;

    @Nullable
    public Integer remainingDebtDays;

    public Boolean isLikedByCaller;

    public Integer likeCount;

    public Integer commentCount;

    public String iouVersion;

    public String fundedAmount;

    public List<OrderResponse.FundEvent> fundEvents;


    public LoanRequest() {

    }

    /**
     * Sets the listed fields only; loanerId, principal, finalPrincipalAndInterest, images, counts,
     * fund events and the derived day counts stay null.
     */
    public LoanRequest(String id, @NonNull LoanRelationType loanRelationType,
                       @NonNull String loanerName,
                       Long investorId, String investorName,
                       @NonNull String idNumberFuzzed,
                       @NonNull Long releaseTimestamp,
                       @NonNull String wordsForFriends,
                       @NonNull String requestAmount,
                       String currentPrincipalAndInterest,
                       String dueDateTotalPrincipalAndInterest,
                       String dueDateRemainingPrincipalAndInterest,
                       @NonNull String yearlyInterest,
                       @NonNull Long paybackTimestamp,
                       @NonNull PaybackMethodType paybackMethodType,
                       @NonNull LoanStatus loanStatus) {
        this.id = id;
        this.loanRelationType = loanRelationType;
        this.loanerName = loanerName;
        this.investorId = investorId;
        this.investorName = investorName;
        this.idNumberFuzzed = idNumberFuzzed;
        this.releaseTimestamp = releaseTimestamp;
        this.wordsForFriends = wordsForFriends;
        this.requestAmount = requestAmount;

        this.currentPrincipalAndInterest = currentPrincipalAndInterest;

        this.dueDateTotalPrincipalAndInterest = dueDateTotalPrincipalAndInterest;
        this.dueDateRemainingPrincipalAndInterest = dueDateRemainingPrincipalAndInterest;

        this.yearlyInterest = yearlyInterest;
        this.paybackTimestamp = paybackTimestamp;
        this.paybackMethodType = paybackMethodType;
        this.loanStatus = loanStatus;
    }


    /**
     * Overwrites this instance in place and returns it for chaining. orderResponse.orderStats and
     * orderResponse.status must be non-null, since their fields are read without checks.
     */
    public LoanRequest copyFromOrderResponse(OrderResponse orderResponse) {
        this.id = orderResponse.orderId;

        this.idNumberFuzzed = orderResponse.borrowerMaskedIdentityNumber;

        // The investor shown is the lender of the first fund event; with no events both investor
        // fields keep their previous values.
        if (orderResponse.fundEvents != null && orderResponse.fundEvents.size() != 0) {
            this.investorId = orderResponse.fundEvents.get(0).lenderId;
            this.investorName = orderResponse.fundEvents.get(0).lenderName;
        }

        this.fundEvents = orderResponse.fundEvents;

        this.requestAmount = orderResponse.requestAmount;

        // 借款人的信息
        this.loanerId = orderResponse.borrowerId;
        this.loanerName = orderResponse.borrowerName;


        //借款金额（本金总额）
        this.principal = orderResponse.orderStats.principal;

        this.dueDateTotalPrincipalAndInterest = orderResponse.orderStats.dueDateTotalPrincipalAndInterest;

        this.dueDateRemainingPrincipalAndInterest = orderResponse.orderStats.dueDateRemainingPrincipalAndInterest;

        this.currentPrincipalAndInterest = orderResponse.orderStats.currentPrincipalAndInterest;

        this.finalPrincipalAndInterest = orderResponse.orderStats.finalPrincipalAndInterest;

        //fundedAmount:已投资达到金额
        this.fundedAmount = orderResponse.fundAmount;

        this.loanStatus = LoanStatus.fromCharCode(orderResponse.orderStatus);
        this.iouVersion = orderResponse.iouVersion;
        this.loanRelationType = LoanRelationType.fromCharCode(orderResponse.orderRelationType);
        // Unlike status and relation, an unknown payback code gives null here, as
        // PaybackMethodType.fromCharCode has no UNKNOWN fallback.
        this.paybackMethodType = PaybackMethodType.fromCharCode(orderResponse.paybackMethod);
        this.paybackTimestamp = orderResponse.paybackTime;
        this.releaseTimestamp = orderResponse.createTime;
        this.wordsForFriends = orderResponse.description;
        this.yearlyInterest = orderResponse.rate;
        // 日期差按东八区（+8 小时）的自然日计算
        this.remainingFundRaisingDays = orderResponse.status.serverResponseTime >= orderResponse.fundEndTime
                ? 0
                : (int)((orderResponse.fundEndTime+1000*3600*8)/(1000*3600*24) - (orderResponse.status.serverResponseTime+1000*3600*8)/(1000*3600*24) + 1);
        // Remaining hours are rounded up, so the 47 hours in the example above give 47, and even 1
        // ms left gives 1.
        this.remainingFundRaisingHours = orderResponse.status.serverResponseTime < orderResponse.fundEndTime
                ? (int)Math.ceil(Double.valueOf(orderResponse.fundEndTime - orderResponse.status.serverResponseTime)/(1000 * 3600))
                : 0;
        // Reads the paybackTimestamp field assigned from paybackTime above, so that assignment
        // must come first; unboxing a null there throws NullPointerException. No day is added
        // here, so a due date of today gives 0 and a past one gives a negative count.
        this.remainingDebtDays = (int)((paybackTimestamp+1000*3600*8)/(1000*3600*24) - (orderResponse.status.serverResponseTime+1000*3600*8)/(1000*3600*24));

        this.imageMetas = orderResponse.imageMetas;
        this.commentCount = orderResponse.commentCount;
        this.likeCount = orderResponse.likeCount;
        this.isLikedByCaller = orderResponse.isLikedByCaller;

        return this;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);

    }
}
