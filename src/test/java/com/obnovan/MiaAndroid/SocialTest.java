/*
 * Walks the social screens of a logged-in user against the stub server: the comments page
 * (writing, replying, deleting and opening a commenter's profile), the notification centre and a
 * push message. Other users' loans, comments and investments are made through SocialBase's server
 * routes before or after login. Each step on screen is then checked against both the views and the
 * StubState records. The private helpers turn list positions into child views. A ListView keeps
 * children only for visible rows, so positions are shifted by the first visible one, and list
 * positions count the header row that comment indices leave out.
 */
package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obnovan.MiaAndroid.activities.CommentsActivity;
import com.obnovan.MiaAndroid.activities.LaunchPageActivity;
import com.obnovan.MiaAndroid.activities.LoanDetailActivity;
import com.obnovan.MiaAndroid.activities.MainPageActivity;
import com.obnovan.MiaAndroid.activities.NotificationCenterActivity;
import com.obnovan.MiaAndroid.activities.UserProfileActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import stubserver.StubState;

public class SocialTest extends SocialBase {

    /** The comment rows on screen (after the "N条评论" header). */
    private static View commentRow(ListView list, int index) {
        // Adding the header count to the comment index gives the list position, and subtracting
        // the first visible position gives the child. Example: with one header, index 1 and first
        // visible position 0, the result is child 2.
        return list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition());
    }

    private static String header(ListView list) {
        // Child 0 is read as the header, so this holds only while the list is scrolled to the top.
        return ((android.widget.TextView) list.getChildAt(0)).getText().toString();
    }

    private static void tapRow(ListView list, int position) {
        // The position counts the header too, so position 2 is comment index 1. The item id comes
        // from the adapter, as a real tap would pass it.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getAdapter().getItemId(position));
    }

    private static void publish(CommentsActivity comments, String words) {
        ((EditText) comments.findViewById(R.id.et_input_comment)).setText(words);
        comments.findViewById(R.id.iv_publish_comment).performClick();
    }

    @Test
    public void commentsListWriteReplyDeleteAndNamesOpenProfiles() {
        String loan = borrow(friend, 2000, 30, "装修房子");
        send(friend, loan, ME);
        // Two comments exist before login, so the card shows 2 and the page lists a header plus
        // two rows.
        api(friend, "comment/create", "orderId", loan, "content", "谢谢大家", "isAnonymous", false);
        api(otherFriend, "comment/create", "orderId", loan, "content", "支持", "isAnonymous", false);
        MainPageActivity main = logInToFeed();
        assertEquals("2", text(cards(main).get(0), R.id.tv_comments));
        cards(main).get(0).findViewById(R.id.tv_comments).performClick();
        CommentsActivity comments = AppDriver.follow(main);
        ListView list = (ListView) comments.findViewById(R.id.lv_comments);
        AppDriver.waitUntil(() -> list.getChildCount() == 3);
        assertEquals("2条评论", header(list));
        assertEquals("王五", text(commentRow(list, 1), R.id.itv_commenter_name));
        assertEquals("支持", text(commentRow(list, 1), R.id.tv_comment_content));

        // My comment is appended as the third row and stored as the third comment.
        publish(comments, "加油");
        AppDriver.waitUntil(() -> list.getChildCount() == 4);
        assertEquals("张三", text(commentRow(list, 2), R.id.itv_commenter_name));
        assertEquals("加油", state.getComments(loan).get(2).content);

        // Position 2 is the second comment, written by 王五, so tapping it sets the input to reply
        // to that user.
        tapRow(list, 2);
        assertEquals("回复王五: ", ((EditText) comments.findViewById(R.id.et_input_comment)).getHint().toString());
        publish(comments, "同意");
        AppDriver.waitUntil(() -> list.getChildCount() == 5);
        // The reply row shows the reply marker and the target's name. The server stores the id of
        // the replied comment and notifies its author.
        View reply = commentRow(list, 3);
        assertEquals(View.VISIBLE, reply.findViewById(R.id.tv_reply).getVisibility());
        assertEquals("王五", text(reply, R.id.itv_reply_to_name));
        StubState.Comment stored = state.getComments(loan).get(3);
        assertEquals(state.getComments(loan).get(1).commentId, (long) stored.replyCommentId);
        assertEquals("张三回复了您的评论：同意", state.getNotifications(otherFriend.userId).get(0).content);

        // Position 3 is comment index 2, my own plain comment, so the tap asks about deleting it.
        // Confirming removes one row and one stored comment, and the header counts the 3 that are
        // left.
        tapRow(list, 3);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除评论", shadowOf(question).getTitle().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil(() -> list.getChildCount() == 4);
        assertEquals("3条评论", header(list));
        assertEquals(3, state.getComments(loan).size());

        publish(comments, "好"); // after the reply, a plain comment again
        AppDriver.waitUntil(() -> list.getChildCount() == 5);
        // Once the reply is sent, the input goes back to plain comments, so the new comment has no
        // replyCommentId.
        assertEquals("写评论", ((EditText) comments.findViewById(R.id.et_input_comment)).getHint().toString());
        assertNull(state.getComments(loan).get(3).replyCommentId);

        // Tapping a commenter's name opens their profile with their user id in the extra.
        commentRow(list, 0).findViewById(R.id.itv_commenter_name).performClick();
        Intent profile = shadowOf(comments).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(friend.userId, profile.getLongExtra("com.obnovan.ObnovanAndroid.UserId", -1));
    }

    @Test
    public void notificationCentreListsEventsMarksThemReadAndOpensTheirLoan() {
        String mine = borrow(me, 1000, 30, "换工作");
        send(me, mine);
        invest(friend, mine, 300);
        MainPageActivity main = logInToFeed();
        // This request is made after login, so it is missing from the session's loan list until
        // its detail is opened (index -1, then 0).
        String asked = borrow(otherFriend, 500, 20, "交房租");
        send(otherFriend, asked, ME);
        // There are two unread notifications: the 300 investment and the new request.
        assertEquals(2, state.getNotifications(me.userId).size());
        assertTrue(!state.getNotifications(me.userId).get(0).isRead && !state.getNotifications(me.userId).get(1).isRead);

        ListView menu = (ListView) main.findViewById(R.id.lv_drawer_menu);
        // Waits for the 4 drawer items to appear. Item 1 opens the notification centre.
        AppDriver.waitUntil(() -> menu.getChildCount() == 4);
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        NotificationCenterActivity centre = AppDriver.follow(main);
        ListView list = (ListView) centre.findViewById(R.id.xlv_notifications);
        // Opening the centre marks both notifications read on the server. The list then holds the
        // header plus at least the two rows.
        AppDriver.waitUntil(() -> list.getChildCount() >= 3 && state.getNotifications(me.userId).get(0).isRead
                && state.getNotifications(me.userId).get(1).isRead);
        // The newest notification comes first (the request from 王五), and 李四's investment follows
        // at position 2.
        View newest = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        assertEquals("王五向您发起了借款请求，借款金额500.00元", text(newest, R.id.tv_notification_content));
        assertEquals("李四投资了您的借款300.00元", text(list.getChildAt(2 - list.getFirstVisiblePosition()),
                R.id.tv_notification_content));

        assertEquals(-1, indexInSession(asked));
        // Tapping the request opens its loan detail, which adds the loan to the session.
        tapRow(list, 1);
        AppDriver.waitUntil(() -> shadowOf(centre).peekNextStartedActivity() != null);
        LoanDetailActivity detail = showDetail(AppDriver.follow(centre));
        assertEquals("王五", text(detail, R.id.itv_loaner_name));
        assertEquals("收到借款请求，快去帮助TA吧", text(detail, R.id.tv_status));
        assertEquals(0, indexInSession(asked));

        // Position 2 opens my own loan, of which 300 out of 1000 is funded, so the status asks to
        // send it to more friends.
        tapRow(list, 2);
        assertEquals("借款还未筹满，发送给更多好友吧", text(showDetail(AppDriver.follow(centre)), R.id.tv_status));

        // With every notification read, the main page's unread mark must become hidden once the
        // page resumes.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppDriver.waitUntil(() -> main.findViewById(R.id.iv_unread_notification_prompt).getVisibility() == View.GONE);
    }

    @Test
    public void pushMessagePostsNotificationThatOpensTheApp() {
        String mine = borrow(me, 1000, 30, "换工作");
        send(me, mine);
        invest(friend, mine, 300);
        StubState.Notification event = state.getNotifications(me.userId).get(0);
        // The payload is an order event carrying the stored notification's text.
        String payload = "{\"type\":\"ORDER_EVENT\",\"orderId\":\"" + mine + "\",\"title\":\"米啊\",\"text\":\""
                + event.content + "\",\"badge\":1}";

        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.igexin.sdk.action.YOUR_GETUI_APP_ID").setPackage(app.getPackageName())
                .putExtra("action", 10001).putExtra("payload", payload.getBytes(StandardCharsets.UTF_8));
        app.sendBroadcast(push);
        // The broadcast is delivered on the main looper, so running it for zero time lets the
        // receiver handle it.
        AppDriver.runFor(Duration.ZERO);

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("米啊", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("李四投资了您的借款300.00元", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification cancels itself when tapped. Its content intent opens the launch page,
        // which the test then starts.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LaunchPageActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(AppDriver.open(opens) instanceof LaunchPageActivity);
    }
}
