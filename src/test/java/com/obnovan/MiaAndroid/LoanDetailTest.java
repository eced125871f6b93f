/*
 * Tests the loan detail screen: photos shown full screen, the rate popup, the IOU web page and
 * investors grouped per person. It also covers each share channel, likes, and cancelling a request
 * after the confirm question. Loans are set up on the test server through inherited helpers before
 * login. Photos are first uploaded as PNG bytes to the server's upload path and then bound to the
 * order. openDetail then opens the chosen loan from the feed that login produced.
 */
package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obnovan.MiaAndroid.activities.FundDetailActivity;
import com.obnovan.MiaAndroid.activities.LoanDetailActivity;
import com.obnovan.MiaAndroid.activities.MainPageActivity;
import com.obnovan.MiaAndroid.activities.SelectContactsActivity;
import com.obnovan.MiaAndroid.activities.UserLoanProtocolActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.resources.FullScreenImageFragment;
import com.obnovan.MiaAndroid.resources.TouchImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

import stubserver.StubState;

public class LoanDetailTest extends SocialBase {

    /** Uploads photos to the stand-in upload server and binds them to the loan, as sharing does. */
    private void photos(StubState.User u, String orderId, int count) throws Exception {
        // Each upload POST below must carry the token fetched here.
        String token = api(u, "image/fetchToken").get("token").getAsString();
        JsonArray metas = new JsonArray();
        for (int i = 0; i < count; i++) {
            // Keys are per user and numbered from 1000, so one user's photos get distinct keys,
            // each served back at /key.
            String key = u.userId + "/" + (1000 + i) + ".jpg";
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A blank 40×30 PNG, the same size the meta below states.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                    + "/upload?key=" + key + "&token=" + token).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(png.toByteArray());
            }
            // The upload has to answer 200 before its meta is recorded; otherwise the test stops
            // here.
            assertEquals(200, c.getResponseCode());
            JsonObject meta = new JsonObject();
            meta.addProperty("fileName", "http://127.0.0.1:" + server.getPort() + "/" + key);
            meta.addProperty("width", 40);
            meta.addProperty("height", 30);
            // Only the first photo is flagged as the default.
            meta.addProperty("isDefault", i == 0);
            metas.add(meta);
        }
        // All metas are bound in one call, after every upload has finished.
        api(u, "image/bindOrder", "orderId", orderId, "imageMetas", metas);
    }

    /** My sent loan of 1000 with two photos; 李四 lent 300 and 100, 王五 200. */
    private LoanDetailActivity myPartlyFundedLoan() throws Exception {
        String loan = borrow(me, 1000, 30, "换工作，周转一下");
        photos(me, loan, 2);
        send(me, loan);
        // The friend invests twice (300 + 100 = 400) and the other friend 200. That makes 600 of
        // 1000 from two people, which the tests read as 60% and two investors.
        invest(friend, loan, 300);
        invest(otherFriend, loan, 200);
        invest(friend, loan, 100);
        return openDetail(logInToFeed(), loan);
    }

    @Test
    public void ownLoanDetail_photosFullScreen_rateInfo_iouPage() throws Exception {
        LoanDetailActivity detail = myPartlyFundedLoan();
        assertEquals("借款还未筹满，发送给更多好友吧", text(detail, R.id.tv_status));
        assertEquals(View.GONE, detail.findViewById(R.id.btn1).getVisibility());
        assertEquals("发送给更多好友", text(detail, R.id.btn2));
        assertEquals("我", text(detail, R.id.itv_loaner_name));
        assertEquals("1000元", text(detail, R.id.tv_request_amount));
        assertEquals("已筹集60%", text(detail, R.id.tv_funded_percentage));

        detail.findViewById(R.id.lpv_loan_photo).performClick();
        // Lets the fragment transaction commit before the fragment is looked up by its tag.
        AppDriver.runFor(Duration.ZERO);
        FullScreenImageFragment photos = (FullScreenImageFragment) detail.getSupportFragmentManager()
                .findFragmentByTag("full screen images");
        assertEquals(2, ((ViewPager) photos.getView().findViewById(R.id.vp_images)).getAdapter().getCount());
        TouchImageView first = (TouchImageView) photos.getView().findViewById(R.id.ivt_image);
        // The index label starts with two spaces and counts from 1: the first of two photos.
        assertEquals("  1 / 2", text(photos.getView(), R.id.tv_image_index));
        // Tapping the image closes the viewer and removes the fragment.
        first.performClick();
        AppDriver.runFor(Duration.ZERO);
        assertFalse(photos.isAdded());

        detail.findViewById(R.id.iv_yearly_interest_info).performClick();
        // The popup is not found by id; it is taken from the application shadow as the latest one
        // shown.
        PopupWindow info = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(info.isShowing());
        assertEquals("年化利率指一年的利息占借款金额的比例，按实际借款天数计息。", text(info.getContentView(), R.id.tv_text));

        detail.findViewById(R.id.rl_iou_protocol).performClick();
        UserLoanProtocolActivity iou = AppDriver.follow(detail);
        String url = shadowOf((WebView) iou.findViewById(R.id.wv_loan_protocol)).getLastLoadedUrl();
        // The IOU page URL points at protocol 1 on the local port, and its HTML carries the
        // matching version heading.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/webapp/contract/iou/1", url);
        assertTrue(httpGet(url).contains("借款协议（版本 1）"));
    }

    @Test
    public void borrowerSeesInvestorsSummedByName() throws Exception {
        LoanDetailActivity detail = myPartlyFundedLoan();
        TextView investors = (TextView) detail.findViewById(R.id.tv_number_of_investors);
        // Counts people, not investments: three investments by two people give 2.
        assertEquals("2人参投", investors.getText().toString());
        investors.performClick();
        FundDetailActivity funds = AppDriver.follow(detail);
        ListView rows = (ListView) funds.findViewById(R.id.lv_fund_detail);
        AppDriver.runFor(Duration.ZERO);
        // One row per person, so the friend's 300 and 100 appear as a single row of 400.
        assertEquals(2, rows.getChildCount());
        // Rows are matched by name because their order is not asserted.
        java.util.Map<String, String> shown = new java.util.HashMap<String, String>();
        for (int i = 0; i < 2; i++) {
            shown.put(text(rows.getChildAt(i), R.id.tv_funder_name), text(rows.getChildAt(i), R.id.tv_funded_amount));
        }
        assertEquals("￥400元", shown.get("李四"));
        assertEquals("￥200元", shown.get("王五"));
    }

    @Test
    public void shareDialogChannels() {
        String loan = borrow(me, 1000, 30, "换工作");
        LoanDetailActivity detail = openDetail(logInToFeed(), loan);
        assertEquals("借款请求已创建，请及时发送给好友", text(detail, R.id.tv_status));
        assertEquals("发送给好友", text(detail, R.id.btn2));
        detail.findViewById(R.id.btn2).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        // While the share dialog is open, the application keeps the loan being shared in a static
        // field.
        assertEquals(loan, MiaApplication.loanRequestOnShare.id);

        share.findViewById(R.id.tv_share_wechat_friend).performClick();
        // No WeChat or Weibo app is installed under test, so each of those channels only shows an
        // install toast.
        assertEquals("您还没有安装微信，请先安装微信", ShadowToast.getTextOfLatestToast());
        // Clears the first toast so the second WeChat check cannot pass on the old one.
        ShadowToast.reset();
        share.findViewById(R.id.tv_share_wechat_moment).performClick();
        assertEquals("您还没有安装微信，请先安装微信", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.tv_share_weibo).performClick();
        assertEquals("您还没有安装微博，请先安装微博", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.tv_share_sms).performClick();
        assertEquals(SelectContactsActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        share.findViewById(R.id.tv_share_link).performClick();
        assertEquals("借款信息已复制黏贴板", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text holds the amount with two decimals and a link to the loan on the local
        // server, marked source=copyLink.
        assertEquals("我发起了一笔借款，借款金额1000.00元，过来看看吧！http://127.0.0.1:" + server.getPort()
                + "/o/" + loan + "?source=copyLink", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        share.findViewById(R.id.btn_complete_sharing).performClick();
        assertFalse(share.isShowing());
        // Completing the share both closes the dialog and clears the static shared loan.
        assertNull(MiaApplication.loanRequestOnShare);
    }

    @Test
    public void likeAndUnlikeFromDetail() {
        String loan = borrow(friend, 2000, 30, "装修房子");
        send(friend, loan, ME);
        LoanDetailActivity detail = openDetail(logInToFeed(), loan);
        TextView likes = (TextView) detail.findViewById(R.id.tv_likes);
        likeThenUnlike(likes, loan);
    }

    @Test
    public void cancelLoanRequestAfterTheQuestion() {
        String loan = borrow(me, 600, 20, "买手机");
        send(me, loan);
        MainPageActivity main = logInToFeed();
        LoanDetailActivity detail = openDetail(main, loan);
        assertEquals("借款请求已发送，等待好友回复中", text(detail, R.id.tv_status));
        assertEquals("取消借款", text(detail, R.id.btn1));

        detail.findViewById(R.id.btn1).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认取消借款吗？", shadowOf(question).getTitle().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The detail finishes only once the cancel has gone through, so the test waits for that.
        AppDriver.waitUntil(detail::isFinishing);

        assertEquals(StubState.Status.INVALID, state.getOrder(loan).status);
        // The server marks the order INVALID and the session list no longer holds it (index -1).
        assertEquals(-1, indexInSession(loan));
        // Resuming the main page by hand, as coming back from the detail would, makes the feed
        // reload and drop the cancelled card.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppDriver.waitUntil(() -> cards(main).isEmpty());
    }
}
