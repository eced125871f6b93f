package com.obnovan.MiaAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnovan.MiaAndroid.activities.LoanRequestActivity;
import com.obnovan.MiaAndroid.activities.SelectPhotosActivity;
import com.obnovan.MiaAndroid.activities.ShareLoanRequestToFriendsActivity;
import com.obnovan.MiaAndroid.resources.HorizontalListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubState;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // the size of the saved screens, 720 x 1280
public class LoanRequestJobsTest extends LoanRequestBase {

    @Test
    public void createUpdateAndCancelALoanRequest() throws Exception {
        addPhoto("tree", 800, 600, Color.GREEN);
        LoanRequestActivity form = openLoanRequestForm();
        type(form, R.id.et_words_for_friends, "帮我渡过难关");
        assertEquals("6/200", text(form, R.id.tv_word_count_hint));
        pickPhotos(form, 1, 0);
        fillForm(form, "帮我渡过难关", "1000", "10", 80);
        assertEquals("￥1020.00", text(form, R.id.tv_due_total));
        Spinner method = form.findViewById(R.id.spn_select_repayment_type);
        assertEquals(1, method.getCount());
        form.findViewById(R.id.iv_yearly_interest_info).performClick();
        assertEquals(form.getString(R.string.YEARLY_INTEREST_RATE_REMINDER), popupText());
        form.findViewById(R.id.iv_fund_duration_info).performClick();
        assertEquals(form.getString(R.string.FUND_DURATION_REMINDER), popupText());
        AppDriver.saveScreen(form, "loan-request-form");

        ShareLoanRequestToFriendsActivity share = next(form);
        StubState.Order order = state.getOrders().get(0);
        assertEquals("1000.00 0.1000 帮我渡过难关 L INITIATED", order.requestAmount + " " + order.rate + " "
                + order.description + " " + order.paybackMethod + " " + order.status);

        share.onBackPressed();
        type(form, R.id.et_loan_amount, "2000");
        next(form);
        assertEquals(1, state.getOrders().size());
        assertEquals("2000.00", state.getOrders().get(0).requestAmount.toString());

        form.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("取消借款？", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil(form::isFinishing);
        assertEquals(StubState.Status.INVALID, state.getOrder(order.orderId).status);
    }

    @Test
    public void pickPhotosFromTheGalleryUpToTheServersMaximum() throws Exception {
        List<Uri> gallery = new ArrayList<Uri>();
        for (int i = 0; i < 10; i++) {
            gallery.add(0, addPhoto("shot" + i, 64, 48, Color.rgb(20 * i, 100, 200))); // newest first
        }
        LoanRequestActivity form = openLoanRequestForm();
        SelectPhotosActivity picker = openPicker(form, 10);
        assertEquals("添加照片(0/9)", text(picker, R.id.btn_photo_select_done));
        for (int i = 0; i < 10; i++) {
            tick(picker, i);
        }
        assertEquals("最多只能上传9张图片!", ShadowToast.getTextOfLatestToast());
        tick(picker, 3);
        assertEquals("添加照片(8/9)", text(picker, R.id.btn_photo_select_done));
        tick(picker, 3);
        assertEquals("添加照片(9/9)", text(picker, R.id.btn_photo_select_done));
        GridView grid = picker.findViewById(R.id.gv_photo_grid);
        grid.setSelection(0);
        settle();
        AppDriver.waitUntil(() -> ((ImageView) grid.findViewById(0)).getDrawable() != null); // the thumbnail has loaded
        AppDriver.saveScreen(picker, "loan-request-select-photos"); // starts the thumbnails' fade-in
        AppDriver.runFor(Duration.ofMillis(100));
        AppDriver.saveScreen(picker, "loan-request-select-photos");
        finishPicking(form, picker);

        HorizontalListView strip = form.findViewById(R.id.hlv_selected_photos);
        assertEquals(9, strip.getChildCount()); // nine photos, no camera at the maximum
        List<String> expected = new ArrayList<String>();
        for (Uri uri : gallery.subList(0, 9)) {
            expected.add(uri.toString());
        }
        expected.remove(3);
        expected.add(gallery.get(3).toString());
        assertEquals(expected, shownPhotos(strip));

        touch(strip.getChildAt(0).findViewById(R.id.iv_remove_photo), 1, 1);
        settle();
        assertEquals(8, stripPhotos(form));
        assertEquals(expected.subList(1, 9), shownPhotos(strip).subList(0, 8));
        assertEquals("", strip.getAdapter().getItem(8)); // the camera is back
    }

    private static List<String> shownPhotos(HorizontalListView strip) {
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < strip.getAdapter().getCount(); i++) {
            uris.add((String) strip.getAdapter().getItem(i));
        }
        return uris;
    }

    private static String popupText() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        String text = ((TextView) popup.getContentView().findViewById(R.id.tv_text)).getText().toString();
        popup.dismiss();
        return text;
    }
}
