/*
 * Drives the loan request form, the photo picker and the share screen under Robolectric, with the
 * server's shared `state` checked after each step. The tests cover each refusal the Next button
 * gives, the due total as fields change, what back presses and share taps do, how a failed photo
 * upload is retried, and whether the picker's gallery load survives a pause. Each test opens the
 * form through the base class's helpers. It then reads `state` to see which orders, statuses and
 * uploads reached the server. assertRefused clears the last toast before its click, so each check
 * sees only the message that its own click caused.
 */
package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obnovan.MiaAndroid.activities.LoanRequestActivity;
import com.obnovan.MiaAndroid.activities.SelectPhotosActivity;
import com.obnovan.MiaAndroid.activities.ShareLoanRequestToFriendsActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.resources.HorizontalListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubserver.StubState;

/** The rules the loan request screens rest on: the form's checks, the due total, leaving and sharing. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoanRequestRulesTest extends LoanRequestBase {

    @Test
    public void nextRefusesWhatTheFormsChecksRefuseAndShowsTheServersRefusal() throws Exception {
        addPhoto("cat", 64, 48, Color.GRAY);
        LoanRequestActivity form = openLoanRequestForm();
        // Only the first failing check is reported, so each step below fills one more field; here
        // the words for friends are still empty.
        assertRefused(form, "请给朋友捎句话吧");
        // At 201 characters the counter reads over the limit and turns red, and Next refuses on
        // length alone.
        type(form, R.id.et_words_for_friends, "好".repeat(201));
        assertEquals("201/200", text(form, R.id.tv_word_count_hint));
        assertEquals(form.getColor(R.color.obnovan_red), ((TextView) form.findViewById(R.id.tv_word_count_hint)).getCurrentTextColor());
        assertRefused(form, "给朋友的话，超过200字了");
        type(form, R.id.et_words_for_friends, "好".repeat(200));
        assertRefused(form, "请输入借款金额");
        type(form, R.id.et_loan_amount, "0");
        assertRefused(form, "请输入借款金额");
        type(form, R.id.et_loan_amount, "50001");
        assertRefused(form, "借款金额最高50000元");
        // An amount too large for an int must still get the upper-limit message rather than the
        // missing-amount one.
        type(form, R.id.et_loan_amount, "99999999999"); // beyond int
        assertRefused(form, "借款金额最高50000元");
        type(form, R.id.et_loan_amount, "50000");
        assertRefused(form, "请输入年化利息");
        // A lone dot has no numeric value, so it counts as no rate at all.
        type(form, R.id.et_yearly_interest, ".");
        assertRefused(form, "请输入年化利息");
        // 24.5 is refused, while 24 on the next step gets past the rate check.
        type(form, R.id.et_yearly_interest, "24.5");
        assertRefused(form, "年化利息应大于 0，小于 24.0");
        type(form, R.id.et_yearly_interest, "24");
        assertRefused(form, "请选择至少一张图片帮助筹款"); // no date either: the photo's message wins
        pickRepaymentDate(form, 30);
        assertRefused(form, "请选择至少一张图片帮助筹款");
        pickPhotos(form, 1, 0);
        // Six days ahead is refused and seven, below, is accepted, so the earliest repayment date
        // is seven days out.
        pickRepaymentDate(form, 6);
        assertRefused(form, "请选择7天后的日期作为还款日期");
        // None of the refusals above sent an order to the server.
        assertTrue(state.getOrders().isEmpty());

        pickRepaymentDate(form, 7);
        state.findUserByMobile(MOBILE).verified = false; // the server no longer takes this user's orders
        form.findViewById(R.id.btn_next_step).performClick();
        // The server's refusal arrives in the app's own alert layout rather than a toast, so the
        // wait is for tv_alert_message in the latest dialog.
        AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_alert_message) != null);
        assertEquals("用户身份尚未通过实名验证", alertText());
        assertNull(started(form));

        state.findUserByMobile(MOBILE).verified = true;
        // With the user verified again the same form goes through. The order holds the amount with
        // two decimals, the rate as a fraction (24 typed gives 0.2400) and the date seven days
        // from today.
        next(form);
        StubState.Order order = state.getOrders().get(0);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 7);
        // Dates are compared as yyyy-MM-dd, so the time of day on either side does not matter.
        assertEquals("50000.00 0.2400 " + new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()),
                order.requestAmount + " " + order.rate + " " + new SimpleDateFormat("yyyy-MM-dd").format(order.paybackTime));
    }

    @Test
    public void theDueTotalCountsSimpleInterestForTheDaysAfterFundRaising() {
        LoanRequestActivity form = openLoanRequestForm();
        View total = form.findViewById(R.id.tv_due_total);
        type(form, R.id.et_loan_amount, "1000");
        assertEquals(View.INVISIBLE, total.getVisibility()); // no date yet
        pickRepaymentDate(form, 80);
        // Without a rate the total is the bare amount with no decimals, unlike the two-decimal
        // figures once interest is worked out.
        assertEquals("￥1000", text(form, R.id.tv_due_total)); // no rate: the amount
        type(form, R.id.et_yearly_interest, "."); // the first key of "0.5": no number yet
        assertEquals(View.INVISIBLE, total.getVisibility());
        type(form, R.id.et_yearly_interest, "10");
        assertEquals("￥1020.00", text(form, R.id.tv_due_total)); // 1000 x 10% x (80 - 7) / 365
        // A full year after the 7-day raising period: 1000 × 0.24 × 365 / 365 = 240, so 1240.00.
        pickRepaymentDate(form, 7 + 365);
        type(form, R.id.et_yearly_interest, "24");
        assertEquals("￥1240.00", text(form, R.id.tv_due_total));
        pickRepaymentDate(form, 7);
        assertEquals("￥1000.00", text(form, R.id.tv_due_total)); // due when fund raising ends: no interest
        // Clearing the amount hides the total again even though the date and the rate are still
        // set.
        type(form, R.id.et_loan_amount, "");
        assertEquals(View.INVISIBLE, total.getVisibility());

        form.onBackPressed(); // no order yet: the form just closes
        assertTrue(form.isFinishing());
    }

    @Test
    public void leavingAndCompletingFollowTheOrderAndTheSharesState() throws Exception {
        addPhoto("dog", 64, 48, Color.YELLOW);
        LoanRequestActivity form = openLoanRequestForm();
        // Done with nothing picked is refused with a toast and the picker stays open; back then
        // hands RESULT_CANCELED to the form.
        SelectPhotosActivity picker = openPicker(form, 1);
        picker.findViewById(R.id.btn_photo_select_done).performClick();
        assertEquals("请选择至少1张图片!", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        pickPhotos(form, 1, 0);
        fillForm(form, "借点钱", "800", "5", 30);
        // next returns the share screen once the order exists; its id is kept so the order's
        // status can be followed on the server.
        ShareLoanRequestToFriendsActivity share = next(form);
        String id = state.getOrders().get(0).orderId;
        // With an order created, back on the form asks first instead of closing, and the negative
        // button keeps the form open.
        form.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 按错了
        settle();
        assertFalse(form.isFinishing());

        // Complete before any share is refused with an alert.
        share.findViewById(R.id.btn_share_loan_to_friends_complete).performClick();
        assertEquals("您还没有分享给好友!", message(ShadowAlertDialog.getLatestAlertDialog()));
        // The first tap on the share link only asks; cancelling leaves the order INITIATED and
        // uploads nothing.
        share.findViewById(R.id.tv_share_link).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("分享给好友之后就不能再修改筹款内容了!", message(ask));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 取消: nothing goes up
        settle();
        assertEquals(StubState.Status.INITIATED, state.getOrder(id).status);
        assertTrue(state.getUploads().isEmpty());

        share.findViewById(R.id.tv_share_link).performClick(); // asked once only: now it shares
        // assertSame shows that this second tap built no new dialog.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("借款信息已复制黏贴板", ShadowToast.getTextOfLatestToast());
        // Sharing puts the request on the clipboard, moves the order to SENT and stores exactly
        // one upload; the wait covers the asynchronous upload.
        AppDriver.waitUntil(() -> state.getOrder(id).status == StubState.Status.SENT && state.getUploads().size() == 1);
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode()); // closes the form behind it
        // Once shared, back on the share screen is refused with an alert and the screen stays.
        share.onBackPressed();
        assertEquals("筹款已经分享给朋友，不能再次修改!", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(share.isFinishing());
    }

    @Test
    public void aFailedUploadLetsTheNextShareTapUploadAgain() throws Exception {
        ShareLoanRequestToFriendsActivity share = createLoanRequest("请帮帮我", 1);
        String id = state.getOrders().get(0).orderId;
        File records = new File(Environment.getExternalStorageDirectory(), "temp");
        // Deleting first lets createNewFile succeed even if a file was left there before.
        records.delete();
        assertTrue(records.createNewFile()); // a file where the upload records' folder belongs
        share.findViewById(R.id.tv_share_link).performClick();
        // Confirming the prompt here means the later taps on the share link upload without asking.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertUploadFailed(share);
        // A failed upload binds no image to the order.
        assertTrue(state.getOrder(id).images.isEmpty());

        // With the file gone, the next failure comes from the upload URL alone, which is read from
        // a system property.
        records.delete();
        System.setProperty("qiniu.upload.url", "http://127.0.0.1:" + server.getPort() + "/nowhere"); // refused
        share.findViewById(R.id.tv_share_link).performClick();
        assertUploadFailed(share);

        // Pointing the property back at the server root lets the third tap succeed.
        System.setProperty("qiniu.upload.url", "http://127.0.0.1:" + server.getPort());
        share.findViewById(R.id.tv_share_link).performClick(); // uploads and binds anew
        // The bound image's file name, with the qiniuHome prefix and slash removed, must be the
        // key of the single stored upload, tying the order to the file that was received.
        AppDriver.waitUntil(() -> state.getUploads().size() == 1 && state.getOrder(id).images.size() == 1
                && state.getUploads().containsKey(state.getOrder(id).images.get(0).fileName.replace(MiaApplication.qiniuHome + "/", "")));
        // Only after a successful share does Complete finish the screen.
        share.findViewById(R.id.btn_share_loan_to_friends_complete).performClick();
        assertTrue(share.isFinishing());
    }

    @Test
    public void thePickerKeepsLoadingWhileTheUserIsAwayAndShowsEveryPhoto() throws Exception {
        for (int i = 0; i < 3; i++) {
            addPhoto("shot" + i, 64, 48, Color.GREEN);
        }
        LoanRequestActivity form = openLoanRequestForm();
        settle();
        HorizontalListView strip = form.findViewById(R.id.hlv_selected_photos);
        strip.performItemClick(strip.getChildAt(0), 0, 0); // the camera, alone in the strip
        List<Runnable> loading = new ArrayList<Runnable>();
        // Async tasks are collected in a list instead of running, so the gallery load can be
        // released at a chosen moment.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        ActivityController<SelectPhotosActivity> picker = Robolectric.buildActivity(SelectPhotosActivity.class,
                AppDriver.parcelled(started(form))).setup();
        picker.pause().stop(); // the user switches apps while the gallery loads
        // The queued loading runs while the picker is stopped; after it resumes, the grid must
        // still hold all three photos.
        loading.forEach(Runnable::run);
        picker.start().resume();
        settle();
        assertEquals(3, ((GridView) picker.get().findViewById(R.id.gv_photo_grid)).getCount());
    }

    /**
     * Waits for the app's alert with the upload-failure text, dismisses it, and checks that
     * Complete still reports no share, so a failed upload never counts as shared.
     */
    private static void assertUploadFailed(ShareLoanRequestToFriendsActivity share) {
        AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_alert_message) != null);
        assertEquals("照片上传失败，请重新分享", alertText());
        ShadowDialog.getLatestDialog().dismiss();
        share.findViewById(R.id.btn_share_loan_to_friends_complete).performClick();
        assertEquals("您还没有分享给好友!", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /**
     * The toast record is reset first, so an older toast cannot pass for this click's; afterwards
     * nothing may have been started from the form.
     */
    private static void assertRefused(LoanRequestActivity form, String message) {
        ShadowToast.reset();
        form.findViewById(R.id.btn_next_step).performClick();
        settle();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertNull(started(form));
    }

    /**
     * Reads a stock AlertDialog's message through its Robolectric shadow.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * The app's own alert layout keeps its text in tv_alert_message rather than as an AlertDialog
     * message, so it is read from that view.
     */
    private static String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.tv_alert_message)).getText().toString();
    }
}
