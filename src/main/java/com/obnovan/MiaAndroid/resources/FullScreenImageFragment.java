/*
 * Shows a frameless dialog that pages through images at full screen. The caller must pass the
 * images with setImageMetas before the view is created. onViewCreated then builds a
 * FullScreenImagePagerAdapter on the child fragment manager and attaches it to the pager.
 */
package com.obnovan.MiaAndroid.resources;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.models.ImageMeta;

import java.util.List;

public class FullScreenImageFragment extends DialogFragment {
    ViewPager vpImages;
    FullScreenImagePagerAdapter imagePagerAdapter;
    List<ImageMeta> imageMetas;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME with the Holo light theme drops the dialog frame, so the pager fills the
        // dialog.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    public void setImageMetas(List<ImageMeta> imageMetas) {
        this.imageMetas = imageMetas;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_full_screen_images, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vpImages = (ViewPager)view.findViewById(R.id.vp_images);
        // The child fragment manager makes each page a child of this dialog, so a page can reach
        // this dialog through getParentFragment and dismiss it.
        imagePagerAdapter = new FullScreenImagePagerAdapter(getChildFragmentManager());
        // Without images the error is logged and the pager gets no adapter, so it shows nothing.
        if (imageMetas == null) {
            Logger.getLogger().e("imageMetas=null");
        } else {
            imagePagerAdapter.setImageMetas(imageMetas);
            vpImages.setAdapter(imagePagerAdapter);
        }
    }
}
