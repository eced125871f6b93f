/*
 * Draws a three-step progress indicator for a loan request. Every constructor runs init, which
 * inflates the layout and caches three icons and three labels. setProcessStep then marks steps
 * before the given one as done, the given one as in progress and later ones as pending. The labels
 * of the current and earlier steps turn deep blue and the rest golden grey.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Logger;

public class LoanRequestProcessView extends LinearLayout {
    private ImageView ivProcessStepOne;
    private ImageView ivProcessStepTwo;
    private ImageView ivProcessStepThree;

    private TextView tvProcessStepOne;
    private TextView tvProcessStepTwo;
    private TextView tvProcessStepThree;

    public LoanRequestProcessView(Context context) {
        super(context);

        init(context);
    }

    public LoanRequestProcessView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public LoanRequestProcessView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    /**
     * Inflates into this view so the step icons and labels are children that can be found by id;
     * setProcessStep needs all six fields set here.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_loan_request_process, this);

        ivProcessStepOne = (ImageView) findViewById(R.id.iv_process_step_one);
        ivProcessStepTwo = (ImageView) findViewById(R.id.iv_process_step_two);
        ivProcessStepThree = (ImageView) findViewById(R.id.iv_process_step_three);

        tvProcessStepOne = (TextView) findViewById(R.id.tv_process_step_one);
        tvProcessStepTwo = (TextView) findViewById(R.id.tv_process_step_two);
        tvProcessStepThree = (TextView) findViewById(R.id.tv_process_step_three);
    }

    /**
     * Accepts only 1, 2 or 3. Each branch sets all six views, so the result never depends on an
     * earlier call.
     */
    public void setProcessStep(int step) {
        if (step == 1) {
            ivProcessStepOne.setImageDrawable(getResources().getDrawable(R.drawable.loan_request_step_going_1));
            ivProcessStepTwo.setImageDrawable(getResources().getDrawable(R.drawable.loan_request_step_2));
            ivProcessStepThree.setImageDrawable(getResources().getDrawable(R.drawable.loan_request_step_3));

            tvProcessStepOne.setTextColor(getResources().getColor(R.color.obnovan_deep_blue));
            tvProcessStepTwo.setTextColor(getResources().getColor(R.color.obnovan_golden_grey));
            tvProcessStepThree.setTextColor(getResources().getColor(R.color.obnovan_golden_grey));

        } else if (step == 2) {
            ivProcessStepOne.setImageDrawable(getResources().getDrawable(R.drawable.loan_request_step_done));
            ivProcessStepTwo.setImageDrawable(getResources().getDrawable(R.drawable.loan_request_step_going_2));
            ivProcessStepThree.setImageDrawable(getResources().getDrawable(R.drawable.loan_request_step_3));

            tvProcessStepOne.setTextColor(getResources().getColor(R.color.obnovan_deep_blue));
            tvProcessStepTwo.setTextColor(getResources().getColor(R.color.obnovan_deep_blue));
            tvProcessStepThree.setTextColor(getResources().getColor(R.color.obnovan_golden_grey));

        } else if (step == 3) {
            ivProcessStepOne.setImageDrawable(getResources().getDrawable(R.drawable.loan_request_step_done));
            ivProcessStepTwo.setImageDrawable(getResources().getDrawable(R.drawable.loan_request_step_done));
            ivProcessStepThree.setImageDrawable(getResources().getDrawable(R.drawable.loan_request_step_going_3));

            tvProcessStepOne.setTextColor(getResources().getColor(R.color.obnovan_deep_blue));
            tvProcessStepTwo.setTextColor(getResources().getColor(R.color.obnovan_deep_blue));
            tvProcessStepThree.setTextColor(getResources().getColor(R.color.obnovan_deep_blue));
        } else {
            Logger.getLogger().e("错误的借款请求进度step=" + step);
        }
    }
}
