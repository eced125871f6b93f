/*
 * Shows one comment: the commenter's name, an optional reply marker with the replied-to user's
 * name, and the comment text. Every constructor runs init, which inflates the layout into this
 * view and caches the four child views. fillViewData then fills them from a CommentResponse, and
 * each name view is given its user id through IdTextView.setUserId so tapping it opens that user's
 * profile.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.models.response.CommentResponse;

public class CommentItemView extends LinearLayout {
    private IdTextView itvCommenterName;
    private TextView tvReply;
    private IdTextView itvReplyToName;
    private TextView tvCommentContent;

    public CommentItemView(Context context) {
        super(context);
        init(context);
    }

    public CommentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CommentItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this view as the root attaches the layout's children here, which is why
        // findViewById on this view finds them right afterwards.
        LayoutInflater.from(context).inflate(R.layout.layout_comment_item, this);

        itvCommenterName = (IdTextView) findViewById(R.id.itv_commenter_name);
        tvReply = (TextView) findViewById(R.id.tv_reply);
        itvReplyToName = (IdTextView) findViewById(R.id.itv_reply_to_name);
        tvCommentContent = (TextView) findViewById(R.id.tv_comment_content);
    }

    /**
     * Expects a non-null response; an empty replyUserName is treated the same as null, as a plain
     * comment.
     */
    public void fillViewData(CommentResponse commentResponse) {
        if (commentResponse.replyUserName != null && !commentResponse.replyUserName.isEmpty()) {
            // This is a reply to a specific user
            itvCommenterName.setText(commentResponse.userName);
            itvCommenterName.setUserId(commentResponse.userId);
            // Visibility is set in both branches, so a view filled earlier as a reply and now as a
            // plain comment, or the reverse, still shows the right state.
            tvReply.setVisibility(View.VISIBLE);
            itvReplyToName.setVisibility(View.VISIBLE);
            itvReplyToName.setText(commentResponse.replyUserName);
            itvReplyToName.setUserId(commentResponse.replyUserId);
            tvCommentContent.setText(commentResponse.content);
        } else {
            itvCommenterName.setText(commentResponse.userName);
            itvCommenterName.setUserId(commentResponse.userId);
            // GONE rather than INVISIBLE, so the hidden marker and name take no space in the
            // layout.
            tvReply.setVisibility(View.GONE);
            itvReplyToName.setVisibility(View.GONE);
            tvCommentContent.setText(commentResponse.content);
        }
    }
}
