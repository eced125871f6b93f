/*
 * Developer screen that launches a camera or gallery app for a result and shows the returned image
 * in one ImageView. onClick picks the intent and request code from the tapped button.
 * onActivityResult tells the two replies apart by that code.
 */
package com.obnovan.MiaAndroid.test;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;

/**
 * Developer test: take a photo with the camera app or pick one from the gallery, and show it.
 */
public class CameraTestActivity extends MiaBaseActivity implements View.OnClickListener {
    /**
     * This code must differ from Constants.APPLICATION_REQUEST_CODE_CAMERA, because
     * onActivityResult uses the code alone to decide how to read the reply.
     */
    private static final int REQUEST_CODE_PICK_PHOTO = 101;

    private ImageView ivPhoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_camera_test);
        ivPhoto = (ImageView) findViewById(R.id.iv_photo);
        ((Button) findViewById(R.id.btn_take_photo)).setOnClickListener(this);
        ((Button) findViewById(R.id.btn_pick_photo)).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        int requestCode;
        // Any other click goes to the gallery branch; here that is btn_pick_photo.
        if (view.getId() == R.id.btn_take_photo) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            requestCode = Constants.APPLICATION_REQUEST_CODE_CAMERA;
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            requestCode = REQUEST_CODE_PICK_PHOTO;
        }
        // With no app to handle the intent, startActivityForResult would throw
        // ActivityNotFoundException, so a toast is shown instead.
        if (intent.resolveActivity(getPackageManager()) == null) {
            MiaCommon.showNormalToast(this, "没有可用的应用");
            return;
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * The camera returns a small bitmap in the "data" extra; the gallery returns the photo's URI.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one that returns no intent, leaves the current image as it is.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == Constants.APPLICATION_REQUEST_CODE_CAMERA && data.getExtras() != null) {
            // No EXTRA_OUTPUT is given to the camera, so only this returned thumbnail is shown.
            ivPhoto.setImageBitmap((Bitmap) data.getExtras().get("data"));
        } else if (requestCode == REQUEST_CODE_PICK_PHOTO && data.getData() != null) {
            ivPhoto.setImageURI(data.getData());
        }
    }
}
