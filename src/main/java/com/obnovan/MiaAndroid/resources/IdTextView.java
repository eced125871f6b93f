/*
 * Shows text that opens a user's profile page when tapped, once setUserId has given it the user
 * id.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.activities.UserProfileActivity;
import com.obnovan.MiaAndroid.infrastructure.Constants;

public class IdTextView extends TextView {
    /**
     * Kept from construction to build and start the profile intent.
     */
    private Context context;
    public IdTextView(Context context) {
        super(context);
        this.context = context;
    }

    public IdTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public IdTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Each call replaces any earlier click listener, so the last id set wins. The listener
     * captures the id and sends it to UserProfileActivity as the INTENT_KEY_USER_ID extra. Before
     * the first call the view has no click action.
     */
    public void setUserId(final long userId) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UserProfileActivity.class);
                intent.putExtra(Constants.INTENT_KEY_USER_ID, userId);
                context.startActivity(intent);
            }
        });
        setBackgroundResource(R.drawable.selector_clickable);
    }
}
