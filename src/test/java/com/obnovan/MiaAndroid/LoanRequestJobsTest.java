/*
 * Robolectric tests walk a loan request through its screens: filling the form, picking photos,
 * sharing the request and texting it to phone contacts. Each test checks the views and what the
 * stub server's state records. Inputs such as gallery photos and contacts are set up first, and
 * views are driven by clicks and touches. The tests then wait on the server state with
 * AppDriver.waitUntil, because status changes and uploads are not complete when a click returns.
 * Private helpers at the end read adapters, scroll contact rows into view, and reduce decoded
 * pixels to red or blue so compressed photos can be matched to their fill.
 */
package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnovan.MiaAndroid.activities.CreateLoanRequestDoneActivity;
import com.obnovan.MiaAndroid.activities.LoanDetailActivity;
import com.obnovan.MiaAndroid.activities.LoanPreviewActivity;
import com.obnovan.MiaAndroid.activities.LoanRequestActivity;
import com.obnovan.MiaAndroid.activities.MainPageActivity;
import com.obnovan.MiaAndroid.activities.SelectContactsActivity;
import com.obnovan.MiaAndroid.activities.SelectPhotosActivity;
import com.obnovan.MiaAndroid.activities.SendLoanRequestSmsActivity;
import com.obnovan.MiaAndroid.activities.ShareLoanRequestToFriendsActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaApplication;
import com.obnovan.MiaAndroid.models.Contact;
import com.obnovan.MiaAndroid.resources.HorizontalListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubState;

/**
 * Native graphics makes bitmaps hold real pixels, so the tests can read colours back with getPixel
 * after decoding.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // screens of 720 x 1280
public class LoanRequestJobsTest extends LoanRequestBase {

    @Test
    public void createUpdateAndCancelALoanRequest() throws Exception {
        // One 800x600 green photo in the gallery gives the form something to pick.
        addPhoto("tree", 800, 600, Color.GREEN);
        LoanRequestActivity form = openLoanRequestForm();
        assertStep(form, 1);
        pickPhotos(form, 1, 0);
        fillForm(form, "帮我渡过难关", "1000", "10", 80);
        // The six-character description counts against a 200-character limit.
        assertEquals("6/200", text(form, R.id.tv_word_count_hint));
        assertEquals(1, stripPhotos(form));
        assertEquals("￥1020.00", text(form, R.id.tv_due_total));
        Spinner method = form.findViewById(R.id.spn_select_repayment_type);
        // Only one repayment method is offered, and it shows up in the stored order as
        // paybackMethod "L".
        assertEquals(1, method.getCount());
        assertEquals("到期还本付息", ((TextView) method.getSelectedView()).getText().toString());
        form.findViewById(R.id.iv_yearly_interest_info).performClick();
        assertEquals(form.getString(R.string.YEARLY_INTEREST_RATE_REMINDER), popupText());
        form.findViewById(R.id.iv_fund_duration_info).performClick();
        assertEquals(form.getString(R.string.FUND_DURATION_REMINDER), popupText());
        AppDriver.saveScreen(form, "loan-request-form");

        // Moving past the form creates the order on the server. The "10" typed as interest is
        // stored as the fraction 0.1000.
        ShareLoanRequestToFriendsActivity share = next(form);
        StubState.Order order = state.getOrders().get(0);
        assertEquals("1000.00 0.1000 帮我渡过难关 L INITIATED", order.requestAmount + " " + order.rate + " "
                + order.description + " " + order.paybackMethod + " " + order.status);

        // Going back and changing the amount must update the same order, so the order count stays
        // at one while the amount becomes 2000.00.
        share.onBackPressed();
        type(form, R.id.et_loan_amount, "2000");
        next(form);
        assertEquals(1, state.getOrders().size());
        assertEquals("2000.00", state.getOrders().get(0).requestAmount.toString());

        // Backing out of the form asks for confirmation. Confirming marks the server order
        // INVALID, which is only checked once the form is finishing.
        form.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("取消借款？", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil(form::isFinishing);
        assertEquals(StubState.Status.INVALID, state.getOrder(order.orderId).status);
    }

    @Test
    public void pickPhotosFromTheGalleryUpToTheServersMaximum() throws Exception {
        // Inserting at index 0 leaves gallery newest first: gallery.get(0) is shot9 and
        // gallery.get(9) is shot0.
        List<Uri> gallery = new ArrayList<Uri>();
        for (int i = 0; i < 10; i++) {
            gallery.add(0, addPhoto("shot" + i, 64, 48, Color.rgb(20 * i, 100, 200))); // newest first
        }
        LoanRequestActivity form = openLoanRequestForm();
        SelectPhotosActivity picker = openPicker(form, 10);
        assertEquals("添加照片(0/9)", text(picker, R.id.btn_photo_select_done));
        // Ticking all ten must reject the tenth with a toast, because the counter caps at 9.
        for (int i = 0; i < 10; i++) {
            tick(picker, i);
        }
        assertEquals("最多只能上传9张图片!", ShadowToast.getTextOfLatestToast());
        assertEquals("添加照片(9/9)", text(picker, R.id.btn_photo_select_done));
        // Un-ticking index 3 and ticking it again moves that photo to the end of the selection
        // order, which the expected list below rebuilds.
        tick(picker, 3);
        assertEquals("添加照片(8/9)", text(picker, R.id.btn_photo_select_done));
        tick(picker, 3);
        assertEquals("添加照片(9/9)", text(picker, R.id.btn_photo_select_done));
        GridView grid = picker.findViewById(R.id.gv_photo_grid);
        grid.setSelection(0);
        settle();
        AppDriver.waitUntil(() -> ((ImageView) grid.findViewById(0)).getDrawable() != null); // the thumbnail has loaded
        AppDriver.saveScreen(picker, "loan-request-select-photos"); // starts the thumbnails' fade-in
        // The two captures 100 ms apart record the thumbnails during and after their fade-in.
        AppDriver.runFor(Duration.ofMillis(100));
        AppDriver.saveScreen(picker, "loan-request-select-photos");
        finishPicking(form, picker);

        HorizontalListView strip = form.findViewById(R.id.hlv_selected_photos);
        assertEquals(9, strip.getChildCount()); // nine photos, no camera at the maximum
        // The expected strip order follows the ticks. Indices 0 to 8 were taken and index 9 was
        // refused. Index 3 was removed and re-added, so the order is 0,1,2,4,5,6,7,8,3.
        List<String> expected = new ArrayList<String>();
        for (Uri uri : gallery.subList(0, 9)) {
            expected.add(uri.toString());
        }
        expected.remove(3);
        expected.add(gallery.get(3).toString());
        assertEquals(expected, shownPhotos(strip));

        // Touching the remove icon on the first strip item drops expected[0], and the other eight
        // shift left by one.
        touch(strip.getChildAt(0).findViewById(R.id.iv_remove_photo), 1, 1);
        settle();
        assertEquals(8, stripPhotos(form));
        assertEquals(expected.subList(1, 9), shownPhotos(strip).subList(0, 8));
        // Below the maximum, the strip adapter ends with an empty-string item that stands for the
        // camera slot.
        assertEquals("", strip.getAdapter().getItem(8)); // the camera is back
    }

    @Test
    public void shareTheRequestUploadsThePhotosSendsItAndCompletes() throws Exception {
        // The request is created with two ticked photos, and the first is the default image.
        ShareLoanRequestToFriendsActivity share = createLoanRequest("请帮帮我", 2);
        String id = state.getOrders().get(0).orderId, home = MiaApplication.miaHome.toString();
        assertStep(share, 2);
        // WeChat is absent under Robolectric, so a toast appears. Confirming the dialog must still
        // send the order and upload both photos, which the wait below checks.
        share.findViewById(R.id.tv_share_wechat_friend).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("分享给好友之后就不能再修改筹款内容了!", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("您还没有安装微信，请先安装微信", ShadowToast.getTextOfLatestToast());
        AppDriver.waitUntil(() -> state.getOrder(id).status == StubState.Status.SENT && state.getUploads().size() == 2);

        List<StubState.Image> images = state.getOrder(id).images; // the ticked photos, newest (red) first
        for (int i = 0; i < 2; i++) {
            // Only the first image is flagged default, giving "800x600 true" and then "800x600
            // false".
            assertEquals("800x600 " + (i == 0), images.get(i).width + "x" + images.get(i).height + " " + images.get(i).isDefault);
            // The upload key is the image fileName with the qiniuHome prefix and slash removed.
            byte[] bytes = state.getUpload(images.get(i).fileName.replace(MiaApplication.qiniuHome + "/", ""));
            Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); // a real JPEG
            assertEquals(800, photo.getWidth());
            assertEquals(i == 0 ? Color.RED : Color.BLUE, nearest(photo.getPixel(5, 5)));
        }
        AppDriver.saveScreen(share, "loan-request-share");
        share.findViewById(R.id.tv_share_wechat_moment).performClick();
        assertEquals("您还没有安装微信，请先安装微信", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.tv_share_weibo).performClick();
        assertEquals("您还没有安装微博，请先安装微博", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.tv_share_sms).performClick();
        assertEquals(SelectContactsActivity.class.getName(), started(share).getComponent().getClassName());
        share.findViewById(R.id.tv_share_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link text embeds the amount and ends with home/o/id and a copyLink source
        // parameter.
        assertEquals("我发起了一笔借款，借款金额1000.00元，过来看看吧！" + home + "/o/" + id + "?source=copyLink",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        share.findViewById(R.id.tv_share_loan_to_friends_preview).performClick();
        Intent toPreview = started(share);
        // A URI that no longer resolves is prepended to the photo list, to check that the preview
        // still loads with the remaining photos.
        ArrayList<String> photos = toPreview.getStringArrayListExtra("com.obnovan.ObnovanAndroid.UriStrings");
        photos.add(0, "content://media/external/images/media/404"); // gone from the gallery since
        WebView page = AppDriver.<LoanPreviewActivity>open(toPreview.putStringArrayListExtra(
                "com.obnovan.ObnovanAndroid.UriStrings", photos)).findViewById(R.id.wv_loan_preview);
        assertEquals(home + "/webapp/preview/" + id, shadowOf(page).getLastLoadedUrl());
        // The preview page is fetched from the server itself, to check it carries the request's
        // description.
        assertTrue(get(shadowOf(page).getLastLoadedUrl()).contains("请帮帮我"));
        // The shadow WebView does not call onPageFinished on its own, so it is called here. That
        // call injects each photo as a base64 JPEG through a javascript: URL.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl()); // adds the photos
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:obnovanOrderPreview.addImage('data:image/jpeg;base64,/9j/"));
        assertFalse(shadowOf(page).getLastLoadedUrl().contains("\n")); // one line of script

        // Completing finishes the share screen and starts the done screen. Its intent is kept and
        // reopened once for each button below, since every click navigates away.
        share.findViewById(R.id.btn_share_loan_to_friends_complete).performClick();
        assertTrue(share.isFinishing());
        Intent toDone = started(share);
        CreateLoanRequestDoneActivity done = AppDriver.open(toDone);
        assertStep(done, 3);
        AppDriver.saveScreen(done, "loan-request-done");
        done.findViewById(R.id.btn_loan_request_done).performClick();
        // The cover starts as the homepage_default drawable. The wait lasts until it is replaced
        // by the downloaded default photo, which must be the red one.
        ImageView cover = assertOpensLoanDetail(started(done), id, false).findViewById(R.id.iv_default_image);
        AppDriver.waitUntil(() -> cover.getDrawable() instanceof BitmapDrawable
                && shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.homepage_default);
        assertEquals(Color.RED, nearest(((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(5, 5)));
        done = AppDriver.open(toDone);
        // Inviting more friends opens the same detail page, but with the share-dialog extra set to
        // true.
        done.findViewById(R.id.btn_invite_more_friends).performClick();
        assertOpensLoanDetail(started(done), id, true);
        AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_complete_sharing) != null); // the share dialog
        // Backing out of the done screen goes to the main page rather than the earlier share
        // screen.
        done = AppDriver.open(toDone);
        done.onBackPressed();
        assertEquals(MainPageActivity.class.getName(), started(done).getComponent().getClassName());
    }

    @Test
    public void smsTheRequestToContactsChosenFromThePhoneBook() throws Exception {
        // Contacts are given as name and number pairs. Some numbers carry spaces, dashes or a +86
        // prefix, to check how they are normalised when recorded.
        addContacts("张亮", "138 0000 0023", "周伦", "13800000024", "艾米", "13800000001", "白露", "13800000002",
                "陈龙", "13800000003", "蔡文", "13800000004", "Tom", "13800000005", "邓丽", "13800000006",
                "丁一", "13800000007", "范冰", "13800000008", "方琳", "13800000009", "郭靖", "13800000010",
                "123", "13800000011", "高林", "13800000012", "何丽", "13800000013", "黄蓉", "13800000014",
                "林峰", "13800000015", "李雷", "+86 138-0000-0017", "雷鸣", "13800000018", "刘洋", "13800000019",
                "马丽", "13800000020", "孙磊", "13800000021", "王磊", "13800000022", "杨柳", "13800000025");
        ShareLoanRequestToFriendsActivity share = createLoanRequest("短信借款", 1);
        String id = state.getOrders().get(0).orderId;
        // Choosing SMS also asks to confirm. The order must reach SENT before the contact picker
        // is followed.
        share.findViewById(R.id.tv_share_sms).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        AppDriver.waitUntil(() -> state.getOrder(id).status == StubState.Status.SENT);
        SelectContactsActivity page = follow(share);
        ListView list = page.findViewById(R.id.lv_contact_list);
        // Chinese names are listed in pinyin order, with "123" and "Tom" after them.
        assertEquals(Arrays.asList("艾米", "白露", "陈龙", "蔡文", "邓丽", "丁一", "范冰", "方琳", "郭靖", "高林", "何丽",
                "黄蓉", "林峰", "李雷", "雷鸣", "刘洋", "马丽", "孙磊", "王磊", "杨柳", "张亮", "周伦", "123", "Tom"), names(list));
        // Pressing done with no contact ticked shows an alert instead of moving on.
        actionBarView(page, R.id.tv_done).performClick();
        assertEquals("请选择联系人", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_alert_message)).getText().toString());

        assertEquals(Arrays.asList("邓丽", "何丽", "马丽"), search(page, "丽")); // by name
        assertEquals(Arrays.asList("张亮", "周伦"), search(page, "zl")); // by initials
        assertEquals(Arrays.asList("王磊"), search(page, "wang")); // by pinyin
        assertEquals(16, search(page, "l").size());
        // Touching H in the side bar scrolls so that the first H name, 何丽, is the first visible
        // row.
        touchSideBar(page, 'H');
        assertEquals("何丽", names(list).get(list.getFirstVisiblePosition())); // of the shown rows
        tapRow(list, "何丽");
        HorizontalListView strip = page.findViewById(R.id.hlv_selected_contacts);
        settle();
        // Tapping the single item in the selected strip un-ticks 何丽. The list icon reverts, and
        // the count view hides when nothing is chosen.
        strip.performItemClick(strip.getChildAt(0), 0, 0); // un-tick from the strip
        assertEquals(R.drawable.contact_unselected, rowIcon(list, "何丽"));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.tv_number_of_friends_selected).getVisibility());

        search(page, "");
        // After ticking 周伦 and 李雷, un-ticking 周伦 and ticking 张亮, the selection is 李雷 then 张亮, a
        // count of 2.
        tapRow(list, "周伦");
        tapRow(list, "李雷");
        tapRow(list, "周伦"); // un-ticked again
        tapRow(list, "张亮");
        assertEquals(R.drawable.contact_selected, rowIcon(list, "张亮"));
        assertEquals(R.drawable.contact_unselected, rowIcon(list, "周伦"));
        assertEquals("2", text(page, R.id.tv_number_of_friends_selected));
        AppDriver.saveScreen(page, "loan-request-select-contacts");
        actionBarView(page, R.id.tv_done).performClick();
        SendLoanRequestSmsActivity sms = follow(page);
        // Contacts appear in the order they were ticked.
        assertEquals("李雷,张亮", text(sms, R.id.tv_show_contacts_to_send));
        String message = "张三正向大家筹款，快来帮助TA吧！了解详情：" + MiaApplication.miaHome + "/o/" + id;
        assertEquals(message, text(sms, R.id.et_sms_editable_content) + text(sms, R.id.tv_sms_fixed_content));

        sms.findViewById(R.id.btn_send_sms).performClick();
        // Each SMS goes to the number exactly as stored, in tick order, with the editable and
        // fixed parts joined into one message.
        assertEquals(Arrays.asList("+86 138-0000-0017 " + message, "138 0000 0023 " + message), Radio.texts());
        Radio.reportAllSent();
        AppDriver.waitUntil(() -> state.getOrder(id).sentTo.size() == 2);
        // Once the sends are reported, the server holds both numbers as plain digits, with the
        // spaces, dashes and +86 removed.
        assertEquals(Arrays.asList("13800000017", "13800000023"), new ArrayList<String>(state.getOrder(id).sentTo));
        assertTrue(sms.isFinishing());
        // The SMS screen's result is handed back to the picker by hand, and that result makes the
        // picker finish too.
        shadowOf(page).receiveResult(sms.getIntent(), shadowOf(sms).getResultCode(), null);
        assertTrue(page.isFinishing());
    }

    /**
     * Names are read from the adapter, not from the child views, so the list covers every filtered
     * contact, including rows scrolled out of view.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Contact) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    /**
     * The search box and done button live in the action bar's custom view, not in the activity's
     * content, so they are looked up there.
     */
    private static View actionBarView(Activity page, int id) {
        return page.getActionBar().getCustomView().findViewById(id);
    }

    /**
     * Setting the query filters the adapter, and an empty query restores every contact. The
     * returned names are the filtered list after the UI settles.
     */
    private static List<String> search(SelectContactsActivity page, String query) {
        ((EditText) actionBarView(page, R.id.cet_query_contact)).setText(query);
        settle();
        return names((ListView) page.findViewById(R.id.lv_contact_list));
    }

    /**
     * The side bar is split into 27 equal bands, A to Z then '#', and each touch lands in the
     * middle of its band. For 'H', index is 7 and y is 7.5 × height / 27.
     */
    private static void touchSideBar(Activity page, char letter) {
        View bar = page.findViewById(R.id.sb_contact_list_side_bar);
        int index = letter == '#' ? 26 : letter - 'A';
        touch(bar, bar.getWidth() / 2f, (index + 0.5f) * bar.getHeight() / 27);
        settle();
    }

    /** The shown row of the named contact (scrolled to when needed). */
    private static View row(ListView list, String name) {
        int position = names(list).indexOf(name);
        // An off-screen row is scrolled into view first. The child index is then position minus
        // first visible, so position 12 with row 10 on top gives child 2.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            settle();
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tapRow(ListView list, String name) {
        int position = names(list).indexOf(name);
        // Passing the row view, position and adapter id reproduces what a real tap delivers to the
        // item click listener.
        list.performItemClick(row(list, name), position, list.getAdapter().getItemId(position));
        settle();
    }

    private static int rowIcon(ListView list, String name) {
        ImageView icon = row(list, name).findViewById(R.id.iv_contact_checkbox);
        // The checkbox state is read as the resource id its drawable was created from, and
        // compared with contact_selected or contact_unselected.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The detail page the intent opens is the new loan's; it opens with or without the share dialog. */
    private LoanDetailActivity assertOpensLoanDetail(Intent intent, String id, boolean shareDialog) {
        assertEquals(LoanDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails the
        // assertion instead of passing by chance.
        assertEquals(shareDialog, intent.getBooleanExtra("com.obnovan.MiaAndroid.LoanDetailShowShareDialog", !shareDialog));
        LoanDetailActivity detail = AppDriver.open(intent);
        // The detail page fills its content asynchronously, so the wait lasts until the content
        // view has children.
        AppDriver.waitUntil(() -> detail.findViewById(android.R.id.content) != null
                && ((ViewGroup) detail.findViewById(android.R.id.content)).getChildCount() > 0);
        // The position extra indexes the session's loan requests, and that entry must be the order
        // just created.
        assertEquals(id, MiaApplication.userSession.loanRequests.get(
                intent.getIntExtra("com.obnovan.MiaAndroid.LoanRequestPosition", -1)).id);
        return detail;
    }

    private static int nearest(int color) {
        // JPEG compression shifts exact colours, so only the red and blue channels are compared
        // and green is ignored. A pixel of (250, 3, 10) maps to RED.
        return Color.red(color) > Color.blue(color) ? Color.RED : Color.BLUE;
    }

    private static String get(String url) throws Exception {
        // The whole response body is read and decoded as UTF-8 so Chinese text can be searched.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static List<String> shownPhotos(HorizontalListView strip) {
        List<String> uris = new ArrayList<String>();
        // Items are cast to String, and the empty camera entry is included when the strip shows
        // it.
        for (int i = 0; i < strip.getAdapter().getCount(); i++) {
            uris.add((String) strip.getAdapter().getItem(i));
        }
        return uris;
    }

    private static String popupText() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The latest popup must be showing. It is dismissed after its text is read, so the next
        // info icon's popup is checked on its own.
        assertTrue(popup.isShowing());
        String text = ((TextView) popup.getContentView().findViewById(R.id.tv_text)).getText().toString();
        popup.dismiss();
        return text;
    }
}
