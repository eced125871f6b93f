/*
 * Checks the refusals the social screens make on the phone and how the push receiver filters
 * messages. The first test reaches the comments page and the loan detail through the feed after
 * logging in through SocialBase. It then confirms through the stub state that refused input and a
 * cancelled question sent nothing to the server. The second test calls the receiver directly with
 * intents and counts the notifications it posts.
 */
package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.obnovan.MiaAndroid.activities.CommentsActivity;
import com.obnovan.MiaAndroid.activities.LoanDetailActivity;
import com.obnovan.MiaAndroid.activities.MainPageActivity;
import com.obnovan.MiaAndroid.infrastructure.GetuiPushReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubserver.StubState;

/** Input checks and branches the social jobs rest on. */
public class SocialRulesTest extends SocialBase {

    @Test
    public void emptyOrTooLongCommentIsRefusedAndDeclinedCancelKeepsTheLoan() {
        String mine = borrow(me, 600, 20, "买手机");
        send(me, mine);
        MainPageActivity main = logInToFeed();

        cards(main).get(0).findViewById(R.id.tv_comments).performClick();
        CommentsActivity comments = AppDriver.follow(main);
        // Gives the comments page a second of main-looper time to load before its input is used.
        AppDriver.runFor(Duration.ofSeconds(1));
        EditText input = (EditText) comments.findViewById(R.id.et_input_comment);
        comments.findViewById(R.id.iv_publish_comment).performClick();
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
        // 141 characters, one over the limit: a 141-char array of '\0' with each char replaced by
        // '好'.
        input.setText(new String(new char[141]).replace('\0', '好'));
        comments.findViewById(R.id.iv_publish_comment).performClick();
        assertEquals("请输入不超过140字评论", ShadowToast.getTextOfLatestToast());
        // The extra second lets any request a refusal might have sent reach the server before the
        // stored comments are checked to be empty.
        AppDriver.runFor(Duration.ofSeconds(1));
        assertTrue(state.getComments(mine).isEmpty());

        LoanDetailActivity detail = openDetail(main, mine);
        // On my own sent loan, btn1 asks a question first. The negative button closes it, and the
        // loan stays SENT.
        detail.findViewById(R.id.btn1).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.runFor(Duration.ofSeconds(1));
        assertTrue(!detail.isFinishing() && !question.isShowing());
        assertEquals(StubState.Status.SENT, state.getOrder(mine).status);
    }

    @Test
    public void onlyAnOrderEventPassThroughMessagePostsANotification() {
        Context app = RuntimeEnvironment.getApplication();
        GetuiPushReceiver receiver = new GetuiPushReceiver();
        byte[] orderEvent = "{\"type\":\"ORDER_EVENT\",\"title\":\"米啊\",\"text\":\"有新消息\"}".getBytes(StandardCharsets.UTF_8);
        // Three messages must post nothing: an order event under action 10002, a non-order type
        // under 10001, and a payload that is not JSON, which must not throw either.
        receiver.onReceive(app, new Intent().putExtra("action", 10002).putExtra("payload", orderEvent));
        receiver.onReceive(app, new Intent().putExtra("action", 10001)
                .putExtra("payload", "{\"type\":\"OTHER\"}".getBytes(StandardCharsets.UTF_8)));
        receiver.onReceive(app, new Intent().putExtra("action", 10001)
                .putExtra("payload", "not json".getBytes(StandardCharsets.UTF_8)));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());

        // The same order-event payload under action 10001 posts exactly one notification.
        receiver.onReceive(app, new Intent().putExtra("action", 10001).putExtra("payload", orderEvent));
        assertEquals(1, shadowOf(manager).size());
    }
}
