/*
 * Lets the user pick one or more images through the system content picker, then shows how many
 * were chosen and each one's file name in a text view. onCreate wires the button to pickPhotos,
 * which launches the picker with multiple selection allowed. onActivityResult then collects the
 * returned URIs: from the clip data when several came back, or from the single data URI otherwise.
 * It turns each URI into a display name. Nothing is sent or stored beyond the text shown.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Developer screen: pick photos of the borrower's credit documents from the gallery. The server
 * has no route for them yet, so the screen only lists the chosen files' names.
 */
public class UploadCreditInfoActivity extends MiaBaseActivity {
    /**
     * Request code passed to startActivityForResult and checked in onActivityResult, so results of
     * any other request are ignored.
     */
    private static final int REQUEST_CODE_PICK_PHOTOS = 102;

    private TextView tvCreditPhotoNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_upload_credit_info);
        tvCreditPhotoNames = (TextView) findViewById(R.id.tv_credit_photo_names);
        ((Button) findViewById(R.id.btn_pick_credit_photos)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickPhotos();
            }
        });
    }

    private void pickPhotos() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // With no activity able to handle the intent, startActivityForResult would throw
        // ActivityNotFoundException; the toast and early return prevent that.
        if (intent.resolveActivity(getPackageManager()) == null) {
            MiaCommon.showNormalToast(this, "没有可用的相册");
            return;
        }
        startActivityForResult(intent, REQUEST_CODE_PICK_PHOTOS);
    }

    /**
     * Several photos come back in the clip data, a single one in getData().
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_PICK_PHOTOS || resultCode != RESULT_OK || data == null) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // getClipData exists only from API 16 (JELLY_BEAN); on older devices only getData is read.
        ClipData clipData = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? data.getClipData() : null;
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }

        // The count comes first, then one name per line. Example: two photos give the header with
        // 2, then two name lines.
        StringBuilder names = new StringBuilder("已选择 " + uris.size() + " 张照片：");
        for (Uri uri : uris) {
            // FileUtils.getPath may return null, as the check below allows; the URI's last path
            // segment is shown instead.
            String path = FileUtils.getPath(this, uri);
            names.append("\n").append(path != null ? new File(path).getName() : uri.getLastPathSegment());
        }
        tvCreditPhotoNames.setText(names.toString());
    }
}
