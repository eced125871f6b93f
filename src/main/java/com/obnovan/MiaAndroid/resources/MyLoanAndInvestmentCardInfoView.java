/*
 * Renders one loan request as a card. The three constructors inflate the layout once and cache the
 * child views. fillViewData stores the request in a field that every private setter then reads, so
 * nothing may call those setters before it. The setters write to separate views: loaner name and
 * start date; state label, amount line and action button; picture; friend message; repayment date.
 * Labels and amounts depend on whether the user is the borrower or the lender and on the loan
 * status. Cards are recycled by the list adapter, so the setters overwrite values rather than
 * assume a fresh card.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Configuration;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.models.ImageMeta;
import com.obnovan.MiaAndroid.models.LoanRelationType;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.utilities.BitmapUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;

public class MyLoanAndInvestmentCardInfoView extends LinearLayout {


    /**
     * Character limit for the friend message on the card. A 45-char message is cut to its first 40
     * chars plus "...", while a 40-char one is shown whole; length counts Java chars, not screen
     * glyphs.
     */
    public static final int MAX_LOAN_CARD_DESCRIPTION_LENGTH = 40;

    private TextView tvLoanState;
    private ImageView ivLoanImage;
    private IdTextView itvLoanerName;
    private TextView tvLoanStartDate;
    private TextView tvLoanDescription;
    private TextView tvLoanAmountAndInterest;
    private TextView tvRepaymentDate;
    /**
     * Its text, visibility and background color all depend on the relation type and the loan
     * status.
     */
    private TextView tvAction;  // 操作

    /**
     * Set only by fillViewData and read by every setter below, so it must be assigned before any
     * of them runs.
     */
    private LoanRequest loanRequest;

    /**
     * Every constructor ends in init, so the child view fields are ready whether the card is built
     * in code or inflated from XML.
     */
    public MyLoanAndInvestmentCardInfoView(Context context) {
        super(context);
        init(context);
    }

    public MyLoanAndInvestmentCardInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyLoanAndInvestmentCardInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Passing this as the root attaches the inflated layout as children of this LinearLayout. The
     * casts below assume those ids have these view types in the layout, or a ClassCastException is
     * thrown.
     */
    private void init(Context context) {
        // 载入布局
        LayoutInflater.from(context).inflate(R.layout.layout_my_loan_info_card, this);
        itvLoanerName = (IdTextView) findViewById(R.id.itv_loaner_name);
        tvLoanStartDate = (TextView) findViewById(R.id.tv_loan_start_date);
        tvLoanState = (TextView) findViewById(R.id.tv_loan_state);
        ivLoanImage = (ImageView) findViewById(R.id.iv_loan_image);
        tvLoanDescription = (TextView) findViewById(R.id.tv_loan_description);
        tvLoanAmountAndInterest = (TextView) findViewById(R.id.tv_loan_amount_and_interest);
        tvRepaymentDate = (TextView) findViewById(R.id.tv_repayment_date);

        tvAction = (TextView) findViewById(R.id.tv_action);
    }

    /**
     * A null request fails with a NullPointerException in the first setter. Since each setter
     * touches different views, only the field assignment has to come first.
     */
    public void fillViewData(LoanRequest loanRequest) {
        this.loanRequest = loanRequest;
        setLoanStartDate();
        setLoanInfoCardTagAndAction();
        setLoanDefaultImage();
        setLoanDescription();
        setRepaymentDate();
    }

    /**
     * Colors are reset to the defaults first because only OVERDUE turns them red. Without the
     * reset, a recycled card that last showed an overdue loan would stay red for any other status.
     */
    private void setLoanInfoCardTagAndAction() {

        // 默认的支付/收款计划区域背景以及文字颜色
        tvAction.setBackgroundColor(getResources().getColor(R.color.obnovan_deep_blue3));
        tvLoanState.setTextColor(getResources().getColor(R.color.obnovan_golden_grey));

        // On the borrower side, most cases show fundedAmount. The withdrawing states show
        // principal, and the repayment states show current or final principal-and-interest.
        if (loanRequest.loanRelationType == LoanRelationType.BORROWER) {    // 借入

            // Switching on an enum dereferences it, so a null loanStatus throws a
            // NullPointerException here.
            switch (loanRequest.loanStatus) {
                case INITIATED: // 编辑中
                    tvLoanState.setText("编辑中");
                    tvLoanAmountAndInterest.setText("已筹总额:￥" + loanRequest.fundedAmount);
                    tvAction.setText("继续编辑");
                    tvAction.setVisibility(View.VISIBLE);
                    break;
                case SENT:  // 筹款中
                    tvLoanState.setText("筹款中");
                    tvLoanAmountAndInterest.setText("已筹总额:￥" + loanRequest.fundedAmount);
                    tvAction.setText("发送给好友");
                    tvAction.setVisibility(View.VISIBLE);
                    break;
                case PARTIALLY_FUNDED:  // 筹款中
                    tvLoanState.setText("筹款中");
                    tvLoanAmountAndInterest.setText("已筹总额:￥" + loanRequest.fundedAmount);
                    tvAction.setText("发送给更多好友");
                    tvAction.setVisibility(View.VISIBLE);
                    break;
                case LOCKED:    // 筹款中
                    tvLoanState.setText("筹款中");
                    tvLoanAmountAndInterest.setText("已筹总额:￥" + loanRequest.fundedAmount);
                    tvAction.setText("发送给更多好友");
                    tvAction.setVisibility(View.VISIBLE);
                    break;
                case FUNDED:    // 等待提现
                    tvLoanState.setText("等待提现");
                    tvLoanAmountAndInterest.setText("已筹总额:￥" + loanRequest.fundedAmount);
                    tvAction.setText("提现");
                    tvAction.setVisibility(View.VISIBLE);
                    break;
                case EXPIRED:   // 筹款已过期
                    tvLoanState.setText("筹款已过期");
                    tvLoanAmountAndInterest.setText("已筹总额:￥" + loanRequest.fundedAmount);
                    tvAction.setVisibility(View.GONE);
                    break;
                case REFUNDING: // 已退款，银行处理中
                    tvLoanState.setText("已退款，银行处理中");
                    tvLoanAmountAndInterest.setText("已筹总额:￥" + loanRequest.fundedAmount);
                    tvAction.setVisibility(View.GONE);
                    break;
                case REFUNDED:  // 成功退款
                    tvLoanState.setText("成功退款");
                    tvLoanAmountAndInterest.setText("已退总额:￥" + loanRequest.fundedAmount);
                    tvAction.setVisibility(View.GONE);
                    break;
                // Both withdrawing states share one label, and unlike the fundraising cases the
                // amount comes from principal.
                case WITHDRAWING:   // 提现中
                case WITHDRAWING_PAYOUTING:
                    tvLoanState.setText("提现中");
                    tvLoanAmountAndInterest.setText("已筹总额:￥" + loanRequest.principal);
                    tvAction.setVisibility(View.GONE);
                    break;
                case WITHDRAWN: // 筹款已到账
                    // remainingDebtDays picks the label. 0 means due. Values from 1 to
                    // DAYS_TO_REMIND and values above it show the same "arrived" text. A negative
                    // value, e.g. -3, is logged as 3 days overdue and shown as due. The repay
                    // action is visible in all four cases.
                    if (loanRequest.remainingDebtDays == 0) { // 已到期
                        tvLoanState.setText("已到期，请还款");
                    } else if (loanRequest.remainingDebtDays > 0
                            && loanRequest.remainingDebtDays <= Configuration.DAYS_TO_REMIND){ // 快到期
                        tvLoanState.setText("筹款已到账");
                    } else if (loanRequest.remainingDebtDays > Configuration.DAYS_TO_REMIND){
                        tvLoanState.setText("筹款已到账");
                    } else {
                        Logger.getLogger().e(String.format("筹款已过期，但状态为WITHDRAWN。逾期天数：%d，借款id：%s。按照订单到期处理。", -loanRequest.remainingDebtDays, loanRequest.id));
                        tvLoanState.setText("已到期，请还款");
                    }
                    tvAction.setText("还款");
                    tvAction.setVisibility(View.VISIBLE);
                    tvLoanAmountAndInterest.setText("应还总额:￥" + loanRequest.currentPrincipalAndInterest);
                    break;
                // Both payout-in-progress states after repayment show the final
                // principal-and-interest, the same as CLOSED, with no action.
                case PAYBACKED:
                case CLOSE_PAYOUTING:
                    tvLoanState.setText("已还款，银行处理中");
                    tvLoanAmountAndInterest.setText("已还总额:￥" + loanRequest.finalPrincipalAndInterest);
                    tvAction.setVisibility(View.GONE);
                    break;
                case CLOSED:
                    tvLoanState.setText("成功还款");
                    tvLoanAmountAndInterest.setText("已还总额:￥" + loanRequest.finalPrincipalAndInterest);
                    tvAction.setVisibility(View.GONE);
                    break;
                // The only borrower case that switches the button background and state text to
                // red; the reset at the top of the method undoes it on the next fill.
                case OVERDUE:
                    tvLoanState.setText("已逾期");
                    tvLoanAmountAndInterest.setText("应还总额:￥" + loanRequest.currentPrincipalAndInterest);
                    tvAction.setBackgroundColor(getResources().getColor(R.color.obnovan_red));
                    tvLoanState.setTextColor(getResources().getColor(R.color.obnovan_red));
                    tvAction.setText("还款");
                    tvAction.setVisibility(View.VISIBLE);
                    break;
                case PARTIALLY_PAYBACK:
                    tvLoanState.setText("已部分还款");
                    tvLoanAmountAndInterest.setText("应还总额:￥" + loanRequest.currentPrincipalAndInterest);
                    tvAction.setText("还款");
                    tvAction.setVisibility(View.VISIBLE);
                    break;
                // Statuses without a case fall back to the enum's own description and the funded
                // amount, and are logged so new statuses can be noticed.
                default:
                    tvLoanState.setText(loanRequest.loanStatus.description);
                    tvLoanAmountAndInterest.setText("已筹总额:￥" + loanRequest.fundedAmount);
                    tvAction.setVisibility(View.GONE);
                    Logger.getLogger().e("未处理的借入状态{" + loanRequest.loanStatus + "}, LoanType=BORROWER");
                    break;
                
            }
            
        } else if (loanRequest.loanRelationType == LoanRelationType.LENDER) {   // 借出

            switch (loanRequest.loanStatus) {
                case PARTIALLY_FUNDED:  // 筹款中
                    tvLoanState.setText("筹款中");
                    tvLoanAmountAndInterest.setText("已投总额:￥" +  loanRequest.principal);
                    tvAction.setText("支持一下");
                    tvAction.setVisibility(View.VISIBLE);
                    break;
                case LOCKED:    // 筹款中
                    tvLoanState.setText("筹款中");
                    tvAction.setText("支持一下");
                    tvLoanAmountAndInterest.setText("已投总额:￥" +  loanRequest.principal);
                    tvAction.setVisibility(View.VISIBLE);
                    break;
                case FUNDED:    // 已投金额，等待对方提现中
                    tvLoanState.setText("等待对方提现中");
                    tvLoanAmountAndInterest.setText("已投金额:￥" +  loanRequest.principal);
                    tvAction.setVisibility(View.GONE);
                    break;
                case REFUNDING: // 已退款，银行处理中
                    tvLoanState.setText("已退款，银行处理中");
                    tvLoanAmountAndInterest.setText("应收总额:￥" +  loanRequest.principal);
                    tvAction.setVisibility(View.GONE);
                    break;
                case REFUNDED:  // 成功退款
                    tvLoanState.setText("成功退款");
                    tvLoanAmountAndInterest.setText("已退总额:￥" + loanRequest.principal);
                    tvAction.setVisibility(View.GONE);
                    break;
                case WITHDRAWING:   // 提现中
                case WITHDRAWING_PAYOUTING:
                    tvLoanState.setText("提现中");
                    tvLoanAmountAndInterest.setText("应收总额:￥" +  loanRequest.principal);
                    tvAction.setVisibility(View.GONE);
                    break;
                case WITHDRAWN: // 筹款已到账
                    // For the lender, the remind action is shown only when remainingDebtDays is
                    // exactly 0; every other branch hides it.
                    if (loanRequest.remainingDebtDays == 0) { // 已到期
                        tvLoanState.setText("已到期，等待对方还款");
                        tvAction.setText("提醒还款");
                        tvAction.setVisibility(View.VISIBLE);
                    } else if (loanRequest.remainingDebtDays > 0
                            && loanRequest.remainingDebtDays <= Configuration.DAYS_TO_REMIND){ // 快到期
                        tvLoanState.setText("筹款已到账");
                        tvAction.setVisibility(View.GONE);
                    } else if (loanRequest.remainingDebtDays > Configuration.DAYS_TO_REMIND){
                        tvLoanState.setText("筹款已到账");
                        tvAction.setVisibility(View.GONE);
                    } else {
                        Logger.getLogger().e(String.format("筹款已过期，但状态为WITHDRAWN。逾期天数：%d，借款id：%s。按照订单到期处理。", -loanRequest.remainingDebtDays, loanRequest.id));
                        tvLoanState.setText("已到期，等待对方还款");
                        tvAction.setVisibility(View.GONE);
                    }
                    tvLoanAmountAndInterest.setText("应收总额:￥" + loanRequest.currentPrincipalAndInterest);
                    break;
                case PAYBACKED:
                case CLOSE_PAYOUTING:
                    tvLoanState.setText("已还款，系统处理中");
                    tvLoanAmountAndInterest.setText("应收总额:￥" + loanRequest.finalPrincipalAndInterest);
                    tvAction.setVisibility(View.GONE);
                    break;
                case CLOSED:
                    tvLoanState.setText("成功还款");
                    tvLoanAmountAndInterest.setText("已收总额:￥" + loanRequest.finalPrincipalAndInterest);
                    tvAction.setVisibility(View.GONE);
                    break;
                // It mirrors the borrower's overdue case with red styling, but offers a remind
                // action instead of repay.
                case OVERDUE:
                    tvLoanState.setText("已逾期");
                    tvLoanAmountAndInterest.setText("应收总额:￥" + loanRequest.currentPrincipalAndInterest);
                    tvAction.setBackgroundColor(getResources().getColor(R.color.obnovan_red));
                    tvLoanState.setTextColor(getResources().getColor(R.color.obnovan_red));
                    tvAction.setText("提醒还款");
                    tvAction.setVisibility(View.VISIBLE);
                    break;
                case PARTIALLY_PAYBACK:
                    tvLoanState.setText("已部分还款");
                    tvLoanAmountAndInterest.setText("应收总额:￥" + loanRequest.currentPrincipalAndInterest);
                    tvAction.setVisibility(View.GONE);
                    break;
                default:
                    tvLoanState.setText(loanRequest.loanStatus.description);
                    tvLoanAmountAndInterest.setText("已投金额:￥" + loanRequest.principal);
                    tvAction.setVisibility(View.GONE);
                    Logger.getLogger().e("未处理的借出状态{" + loanRequest.loanStatus + "}, LoanType=LENDER");
                    break;
            }
        } else {
            Logger.getLogger().e("错误的借款关系{" + loanRequest.loanRelationType + "}");
        }
    }

    
    /**
     * With no images, the bundled placeholder is shown. Otherwise only the first image is
     * considered, and only when it is flagged default. A non-default first image keeps the
     * placeholder.
     */
    private void setLoanDefaultImage() {

        // A null or empty list returns early with the placeholder, before the cancel below runs.
        if (loanRequest.imageMetas == null || loanRequest.imageMetas.size() == 0) {
            Logger.getLogger().e("借款卡片没有找到图片, orderId=" + loanRequest.id);
            ivLoanImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.homepage_default_small));
            return ;
        }

        // Only the first entry is ever used; any later images are ignored on the card.
        ImageMeta imageMeta = loanRequest.imageMetas.get(0);
        // The previous loan's picture, or its load still on the way, gives way to the placeholder.
        ImageLoader.getInstance().cancelDisplayTask(ivLoanImage);
        ivLoanImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.homepage_default_small));

        if (!imageMeta.isDefault) return;

        URI imageUri;
        try {
            // Parsing checks fileName's syntax. A malformed name is logged, and the placeholder
            // stays.
            imageUri = new URI(imageMeta.fileName);
        } catch (URISyntaxException e) {
            Logger.getLogger().e("URI 格式错误: " + imageMeta.fileName);
            e.printStackTrace();
            return;
        }

        // The placeholder shows while loading and on failure. Results are cached in memory and on
        // disk, so a recycled card showing the same loan does not download again.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.homepage_default_small)
                .showImageOnFail(R.drawable.homepage_default_small) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // After a successful load, the listener replaces the bitmap the loader displayed with one
        // decoded from the cached file. It samples toward 400x400 to keep memory use down.
        ImageLoader.getInstance().displayImage(imageUri.toString(), ivLoanImage, options, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    // The path of the downloaded file in the loader's disk cache is stored on the
                    // request, which is then decoded from that file.
                    loanRequest.localDefaultPhotoPath = ImageLoader.getInstance().getDiskCache().get(imageUri).getPath();
                    Bitmap localBm = BitmapUtils.decodeSampledBitmapFromFilePath(loanRequest.localDefaultPhotoPath,
                            400, 400);
                    ImageView imageView = (ImageView) view;
                    imageView.setImageBitmap(localBm);
                }
            }
        });
    }

    /**
     * releaseTimestamp is epoch milliseconds, read in the device's default time zone.
     * Calendar.MONTH is zero-based, hence the +1: a MONTH of 0 prints as 1. Fields are not
     * zero-padded.
     */
    private void setLoanStartDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(loanRequest.releaseTimestamp);
        String loanStartDate = "";
        // Borrowers see their own loan, so the loaner name is hidden. Lenders see the name and the
        // user id bound to the IdTextView.
        if (loanRequest.loanRelationType == LoanRelationType.BORROWER) {
            itvLoanerName.setVisibility(View.GONE);
            loanStartDate = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1)
                    + "/" + calendar.get(Calendar.DAY_OF_MONTH) + "发起";
        } else if (loanRequest.loanRelationType == LoanRelationType.LENDER) {
            itvLoanerName.setVisibility(View.VISIBLE);
            itvLoanerName.setText(loanRequest.loanerName);
            itvLoanerName.setUserId(loanRequest.loanerId);
            loanStartDate = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1)
                    + "/" + calendar.get(Calendar.DAY_OF_MONTH) + "发起";
        } else {
            Logger.getLogger().e("错误的借款关系{" + loanRequest.loanRelationType + "}");
        }
        // For an unknown relation type, loanStartDate is still empty here, so the label is
        // cleared.
        tvLoanStartDate.setText(loanStartDate);
    }

    // 设置给好友的话
    private void setLoanDescription() {
        if (loanRequest.wordsForFriends.length() > MAX_LOAN_CARD_DESCRIPTION_LENGTH) {
            tvLoanDescription.setText(loanRequest.wordsForFriends.substring(0, MAX_LOAN_CARD_DESCRIPTION_LENGTH) + "...");
        } else {
            tvLoanDescription.setText(loanRequest.wordsForFriends);
        }
    }

    /**
     * Same unpadded year/month/day format as the start date, built from paybackTimestamp in the
     * default time zone.
     */
    private void setRepaymentDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(loanRequest.paybackTimestamp);
        String loanRepaymentDate = calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1)
                + "/" + calendar.get(Calendar.DAY_OF_MONTH);
        tvRepaymentDate.setText("还款日:" + loanRepaymentDate);
    }
    
}
