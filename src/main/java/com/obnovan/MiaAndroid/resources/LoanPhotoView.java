/*
 * Shows a loan's cover image and its fundraising state: time left, amount raised and a progress
 * bar. fillViewData first queues a resize of the picture frame, then setDefaultImage starts an
 * asynchronous cover load, and the rest sets texts by loanStatus. INITIATED, SENT,
 * PARTIALLY_FUNDED and LOCKED count as still raising. The static displayedImages list is shared by
 * every instance, so a cover URI fades in only the first time any card in the process shows it.
 * When a cover loads, its disk-cache path is written back into the LoanRequest as
 * localDefaultPhotoPath.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Configuration;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.models.ImageMeta;
import com.obnovan.MiaAndroid.models.LoanRelationType;
import com.obnovan.MiaAndroid.models.LoanRequest;
import com.obnovan.MiaAndroid.models.LoanStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LoanPhotoView extends LinearLayout {

    /**
     * Receives the cover image load, or the fallback drawable when the request has no image metas.
     */
    private ImageView ivDefaultImage;
    // Covers already shown once, for every card: only a first display fades in.
    private static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

    private TextView tvRemainingFundRaisingDays;
    private TextView tvRemainingRaisingAmount;
    private TextView tvRemainingRaisingAmountDescription;
    private TextView tvFundedPercentage;
    private ProgressBar pbCollectProgress;

    public LoanPhotoView(Context context) {
        super(context);

        init(context);
    }

    public LoanPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public LoanPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    /**
     * Called by every constructor; inflates the photo layout into this view and caches its
     * children. The picture frame is not cached and is looked up again on each fillViewData call.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_loan_photo, this);

        ivDefaultImage = (ImageView) findViewById(R.id.iv_default_image);
        tvRemainingFundRaisingDays = (TextView) findViewById(R.id.tv_remaining_fund_raising_days);
        tvFundedPercentage = (TextView) findViewById(R.id.tv_funded_percentage);
        tvRemainingRaisingAmount = (TextView) findViewById(R.id.tv_remaining_raising_amount);
        tvRemainingRaisingAmountDescription = (TextView) findViewById(R.id.tv_remaining_raising_amount_description);
        pbCollectProgress = (ProgressBar) findViewById(R.id.pb_collect_progress);
    }

    public void fillViewData(final LoanRequest loanRequest) {

        final FrameLayout flPictureFrame = (FrameLayout) findViewById(R.id.fl_picture_frame);
        // Posting delays the resize until after layout, when the frame's measured width is known.
        // Height is width times LOAN_PICTURE_HEIGHT_WIDTH_RATIO, so a 1080-pixel width with a
        // ratio of 0.5 gives 540. The new params are the LinearLayout.LayoutParams this class
        // inherits.
        flPictureFrame.post(new Runnable() {
            @Override
            public void run() {
                int width = flPictureFrame.getMeasuredWidth();
                int height = (int) (width * Configuration.LOAN_PICTURE_HEIGHT_WIDTH_RATIO);

                LayoutParams params = new LayoutParams(width, height);
                flPictureFrame.setLayoutParams(params);
            }
        });

        // 设置封面
        setDefaultImage(loanRequest);

        if (loanRequest.loanStatus == LoanStatus.INITIATED
                || loanRequest.loanStatus == LoanStatus.SENT
                || loanRequest.loanStatus == LoanStatus.PARTIALLY_FUNDED
                || loanRequest.loanStatus == LoanStatus.LOCKED) {
            // Order matters. More than one day shows days; exactly one day with hours left shows
            // hours; zero or negative days, or one day with zero hours, show the ended text. For
            // example, 3 days shows 3, and 1 day with 5 hours shows 5 hours.
            if (loanRequest.remainingFundRaisingDays > 1) {
                tvRemainingFundRaisingDays.setText("筹款剩余" + loanRequest.remainingFundRaisingDays + "天 ");
            } else if (loanRequest.remainingFundRaisingDays == 1
                    && loanRequest.remainingFundRaisingHours > 0) {
                tvRemainingFundRaisingDays.setText("筹款剩余" + loanRequest.remainingFundRaisingHours + "小时 ");
            } else {
                tvRemainingFundRaisingDays.setText("筹款结束 ");
            }
        } else {
            // Outside the four raising statuses, only EXPIRED gets its own text; every other
            // status shows the ended text.
            if(loanRequest.loanStatus == LoanStatus.EXPIRED){
                tvRemainingFundRaisingDays.setText("筹款已过期");
            }else{
                tvRemainingFundRaisingDays.setText("筹款结束 ");
            }
        }

        if (loanRequest.loanStatus == LoanStatus.INITIATED
                || loanRequest.loanStatus == LoanStatus.SENT
                || loanRequest.loanStatus == LoanStatus.PARTIALLY_FUNDED
                || loanRequest.loanStatus == LoanStatus.LOCKED) {
            // fundedAmount and requestAmount are numeric strings: "300" of "1000" gives 30.0,
            // shown as 30% with progress 30. The int casts truncate, so 33.9 shows as 33. A zero
            // requestAmount gives Infinity or NaN, which the cast turns into Integer.MAX_VALUE or
            // 0.
            double percentage = Double.valueOf(loanRequest.fundedAmount) / Double.valueOf(loanRequest.requestAmount) * 100.0;
            tvFundedPercentage.setText("已筹集" + (int) percentage + "%");
            pbCollectProgress.setProgress((int) percentage);

            tvRemainingRaisingAmount.setVisibility(View.VISIBLE);
            tvRemainingRaisingAmountDescription.setVisibility(View.VISIBLE);

            // The remaining amount is also truncated to a whole number: 1000 minus 299.5 shows as
            // ￥700.
            tvRemainingRaisingAmount.setText("￥" + (int) (Double.valueOf(loanRequest.requestAmount) - Double.valueOf(loanRequest.fundedAmount)));
        } else {
            double percentage = Double.valueOf(loanRequest.fundedAmount) / Double.valueOf(loanRequest.requestAmount) * 100.0;

            // Only the borrower's own FUNDED loan gets the extra prompt to withdraw after the
            // amount.
            if (loanRequest.loanRelationType == LoanRelationType.BORROWER
                    && loanRequest.loanStatus == LoanStatus.FUNDED) {

                // Amounts equal within Constants.EPSILON choose the fully-raised wording,
                // otherwise the partly-raised one. The amount shown is truncated, so 999.9 shows
                // as 999.
                if (doubleEqual(loanRequest.fundedAmount, loanRequest.requestAmount)) {
                    tvFundedPercentage.setText("成功筹集" + Double.valueOf(loanRequest.fundedAmount).intValue() + "元，请提现");
                } else {
                    tvFundedPercentage.setText("已筹集" + Double.valueOf(loanRequest.fundedAmount).intValue() + "元，请提现");
                }

            } else {

                if (doubleEqual(loanRequest.fundedAmount, loanRequest.requestAmount)) {
                    tvFundedPercentage.setText("成功筹集" + Double.valueOf(loanRequest.fundedAmount).intValue() + "元");
                } else {
                    tvFundedPercentage.setText("已筹集" + Double.valueOf(loanRequest.fundedAmount).intValue() + "元");
                }
            }

            // Finished loans still show their funded share on the bar, for example 100 when fully
            // raised.
            pbCollectProgress.setProgress((int) percentage);

            // INVISIBLE rather than GONE keeps the space of the remaining-amount views, so the
            // layout does not shift between states.
            tvRemainingRaisingAmount.setVisibility(View.INVISIBLE);
            tvRemainingRaisingAmountDescription.setVisibility(View.INVISIBLE);
        }
    }

    private void setDefaultImage(final LoanRequest loanRequest) {
        // With no image metas, the fallback drawable is shown at once and no load starts.
        if (loanRequest.imageMetas == null || loanRequest.imageMetas.size() == 0) {
            Logger.getLogger().e("No imageMetas, orderId=" + loanRequest.id);

            ivDefaultImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.homepage_default));
            return;
        }

        // Each meta marked isDefault starts its own load into the same ImageView; if none is
        // marked, the view keeps what it showed before.
        for (ImageMeta imageMeta : loanRequest.imageMetas) {
            if (imageMeta.isDefault) {
                final URI imageUri;
                try {
                    imageUri = new URI(imageMeta.fileName);
                } catch (URISyntaxException e) {
                    Logger.getLogger().e("URI 格式错误: " + imageMeta.fileName);
                    e.printStackTrace();

                    // A malformed file name ends the search, so later metas are not tried and the
                    // view is left as it was.
                    break;
                }

                // The same fallback drawable covers loading and failure; disk caching is what lets
                // the listener look up the cached file path below.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnLoading(R.drawable.homepage_default)
                        .showImageOnFail(R.drawable.homepage_default)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .build();

                ImageLoader.getInstance().displayImage(imageUri.toString(), ivDefaultImage,
                        options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Only a non-null bitmap records the cached path and may trigger
                                // the fade.
                                if (loadedImage != null) {
                                    loanRequest.localDefaultPhotoPath = ImageLoader.getInstance().getDiskCache().get(imageUri).getPath();
                                    // A URI fades in over 500 ms only if the shared list does not
                                    // hold it yet. It is then added and never removed here, so
                                    // later displays of it appear without animation.
                                    boolean firstDisplay = !displayedImages.contains(imageUri);
                                    if (firstDisplay) {
                                        FadeInBitmapDisplayer.animate(view, 500);
                                        displayedImages.add(imageUri);
                                    }
                                }
                            }
                        });
            }
        }


    }

    /**
     * Parses both strings and compares them with tolerance Constants.EPSILON, so "100" and "100.0"
     * are equal. A non-numeric string throws NumberFormatException, and a null throws
     * NullPointerException.
     */
    public boolean doubleEqual(String first, String second) {
        return (Math.abs(Double.valueOf(first) - Double.valueOf(second)) < Constants.EPSILON);
    }
}
