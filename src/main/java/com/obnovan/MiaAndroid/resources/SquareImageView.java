/*
 * Lets ImageView measure normally, then replaces the height with the measured width, so the view
 * is square whatever height the layout asked for.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 正方形ImageView：高度始终等于宽度。
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super so ImageView's width logic still applies. Example: a measurement of
        // 300x180 becomes 300x300.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
