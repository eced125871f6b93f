/*
 * Feeds a ViewPager with one ImageFragment per ImageMeta. getItem packs the image's file name, its
 * one-based position and the total count into the fragment's argument bundle. The fragment reads
 * them back in onCreateView, loads the image into a TouchImageView through Universal Image Loader
 * and shows "index / total". A tap on the image dismisses the parent FullScreenImageFragment. The
 * images must be set before the pager asks for pages.
 */
package com.obnovan.MiaAndroid.resources;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.models.ImageMeta;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class FullScreenImagePagerAdapter extends FragmentPagerAdapter {

    List<ImageMeta> imageMetas;

    public FullScreenImagePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setImageMetas(List<ImageMeta> imageMetas) {
        this.imageMetas = imageMetas;
    }

    @Override
    public Fragment getItem(int position) {
        // With no list, getCount also returns 0, so a pager has no page to request; null is only a
        // fallback.
        if (imageMetas == null) {
            return null;
        }

        Fragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        // The file name is passed to the image loader as the image URI.
        args.putString(ImageFragment.ARG_OBJECT, imageMetas.get(position).fileName);
        // Stored one-based for display: position 0 of 3 images shows "  1 / 3".
        args.putInt(ImageFragment.IMAGE_INDEX, position + 1);
        args.putInt(ImageFragment.IMAGE_TOTAL, imageMetas.size());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return imageMetas != null ? imageMetas.size() : 0;
    }

    /**
     * A page that gets all its data from its argument bundle, which the fragment manager keeps
     * when it recreates the page.
     */
    public static class ImageFragment extends Fragment {
        public static final String ARG_OBJECT = "IMAGE_URI";
        public static final String IMAGE_INDEX = "IMAGE_INDEX";
        public static final String IMAGE_TOTAL = "IMAGE_TOTAL";

        /**
         * Images are cached on disk but not in memory, decoded as RGB_565 (2 bytes per pixel
         * instead of 4) and downsampled by a whole-number factor; the error drawable is shown when
         * loading fails.
         */
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.error_popup)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.layout_full_screen_image, container, false);
            TouchImageView ivtImage = (TouchImageView) rootView.findViewById(R.id.ivt_image);
            TextView tvImageIndex = (TextView) rootView.findViewById(R.id.tv_image_index);
            Bundle args = getArguments();
            String imageUri = args.getString(ARG_OBJECT);
            int imageIndex = args.getInt(IMAGE_INDEX);
            int imageTotal = args.getInt(IMAGE_TOTAL);
            ImageLoader.getInstance().displayImage(imageUri, ivtImage, options);
            ivtImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses only when this page is a child of FullScreenImageFragment; any
                    // other host just logs the tap.
                    if (getParentFragment() instanceof FullScreenImageFragment) {
                        ((FullScreenImageFragment) getParentFragment()).dismiss();
                    } else {
                        Logger.getLogger().e("Parent fragment is not FullScreenImageFragment!!!");
                    }
                }
            });
            tvImageIndex.setText("  " + imageIndex + " / " + imageTotal);
            return rootView;
        }
    }
}
