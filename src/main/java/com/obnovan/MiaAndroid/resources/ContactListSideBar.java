/*
 * Draws the 27 index labels in equal horizontal bands down the view's height and turns a touch
 * position into a band index. While a finger is down, the bar gets a tinted background and the
 * band under the finger is drawn highlighted and bold. Each move into a new band notifies the
 * listener and updates the hint view. Lifting or cancelling clears the highlight, the tint and the
 * hint. The listener and the hint view are both optional and are set after construction.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 联系人列表右侧的字母索引条：A-Z 和 #。
 * Touching or sliding over a letter reports it to the listener and shows it in the hint TextView.
 */
public class ContactListSideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    private TextView tvHintDialog;
    /**
     * Index of the highlighted band, or -1 while no finger is down.
     */
    private int chosen = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ContactListSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text size of 12 scaled pixels, so the labels follow the user's font-size setting.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTvHintDialog(TextView tvHintDialog) {
        this.tvHintDialog = tvHintDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.onTouchingLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float letterHeight = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? Color.parseColor("#2A8FE0") : Color.parseColor("#8A8A8A"));
            paint.setFakeBoldText(i == chosen);
            // Baseline that centres the glyph in band i; ascent is negative, so subtracting half
            // of (descent + ascent) moves the baseline down from the band's middle. Example: a
            // height of 540 gives 20 px bands, and band 0 is centred on y = 10.
            float y = letterHeight * i + letterHeight / 2 - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(LETTERS[i], getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Maps y to a band. Example: with a height of 540, y = 100 gives index 5 ("F"). A touch
        // dragged far enough outside the view gives an index out of range, which the check below
        // ignores.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                chosen = -1;
                setBackgroundColor(Color.TRANSPARENT);
                if (tvHintDialog != null) {
                    tvHintDialog.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                setBackgroundColor(Color.parseColor("#20000000"));
                // The listener fires only when the index changes, so sliding within one band sends
                // a single callback, not one per move event.
                if (index != chosen && index >= 0 && index < LETTERS.length) {
                    chosen = index;
                    if (onTouchingLetterChangedListener != null) {
                        onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    if (tvHintDialog != null) {
                        tvHintDialog.setText(LETTERS[index]);
                        tvHintDialog.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
        // Redraws on every event so the highlight follows chosen; returning true keeps the rest of
        // the gesture coming to this view.
        invalidate();
        return true;
    }
}
