/*
 * Shows a grid of the device's photos, newest first, and lets the user tick photos up to
 * Configuration.MAX_NUMBER_OF_PHOTOS, then returns the ticked URIs to the caller. onCreate reads
 * the already selected list from the launching intent. It then starts a background AsyncTask that
 * walks the external and then the internal MediaStore image tables, posting one pair of URIs per
 * photo to the UI thread: a thumbnail for display and the original for selection. displayPhotoUris
 * and originalPhotoUris share an index, and PhotoAdapter stores that index as each cell's view id
 * so clicks can find the photo. The Done button returns selectedPhotoUris with RESULT_OK, and back
 * returns RESULT_CANCELED.
 */
package com.obnovan.MiaAndroid.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Configuration;
import com.obnovan.MiaAndroid.infrastructure.Constants;
import com.obnovan.MiaAndroid.infrastructure.Logger;
import com.obnovan.MiaAndroid.infrastructure.MiaBaseActivity;
import com.obnovan.MiaAndroid.infrastructure.MiaCommon;
import com.obnovan.MiaAndroid.resources.SquareImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;

public class SelectPhotosActivity extends MiaBaseActivity {

    /**
     * Selector values passed to getThumbnailUri to choose which thumbnail table to query; they are
     * plain ints, not Uris.
     */
    private static final int EXTERNAL_CONTENT_URI = 0;
    private static final int INTERNAL_CONTENT_URI = 1;
    /**
     * Number of rows appended so far and the adapter's count; onProgressUpdate raises it by one
     * only after both lists have grown.
     */
    private int photoTotalCount = 0;
    private int externalPhotoTotalCount = 0;
    private int internalPhotoTotalCount = 0;
    private GridView gvGalleryThumb;
    private Button btnPhotoSelectDone;
    /**
     * originalPhotoUris and displayPhotoUris are parallel, so index n in both is the same photo;
     * this list holds the full image's content URI, which is what goes into selectedPhotoUris.
     */
    private ArrayList<String> originalPhotoUris = new ArrayList<String>();
    /**
     * Thumbnail content URI when a usable one exists, otherwise the full image URI; used only to
     * load the grid picture.
     */
    private ArrayList<String> displayPhotoUris = new ArrayList<String>();
    /**
     * Replaced in getIntents by the list from the launching intent and returned on Done, so photos
     * picked earlier carry over.
     */
    private ArrayList<String> selectedPhotoUris = new ArrayList<String>();
    private PhotoAdapter photoAdapter;
    /**
     * Kept in step with selectedPhotoUris by changeCheckBoxStatus and shown on the Done button as
     * count/max.
     */
    private int currentSelectedPhotoCount;
    private ImageLoader imageLoader;
    /**
     * Held so onDestroy can cancel the loading.
     */
    AsyncTask<Object, Object, Object> task;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_select_photos);
        getIntents();
        initViews();
        getImages();
        fillViewData();
        setOnClickListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loading loops check isCancelled() before each row, so cancelling here stops them at
        // the next row. Loading goes on while the screen is paused.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    private void getIntents() {
        // When the caller's list has at most MAX_NUMBER_OF_PHOTOS entries, its last entry is
        // dropped before counting; for example 4 entries under a maximum of at least 4 leave 3,
        // and the count starts at 3.
        selectedPhotoUris = getIntent().getStringArrayListExtra(
                Constants.INTENT_KEY_SELECTED_PHOTOS_URI);
        if (selectedPhotoUris.size() <= Configuration.MAX_NUMBER_OF_PHOTOS) {
            selectedPhotoUris.remove(selectedPhotoUris.size() - 1);
        }
        currentSelectedPhotoCount = selectedPhotoUris.size();
    }

    private void fillViewData() {
        // Selected count over the maximum, the same text changeCheckBoxStatus writes on each
        // toggle.
        btnPhotoSelectDone.setText("添加照片(" + currentSelectedPhotoCount + "/"
                + Configuration.MAX_NUMBER_OF_PHOTOS + ")");
    }

    private void setGalleryAdapter() {
        // Called from the first onProgressUpdate, so the grid has no adapter until at least one
        // photo is found.
        photoAdapter = new PhotoAdapter();
        gvGalleryThumb.setAdapter(photoAdapter);
    }

    /**
     * Looks up the thumbnail row whose IMAGE_ID matches the image. If that row's file exists and
     * is non-empty, it returns the thumbnail table's base URI plus "/" plus the thumbnail's own
     * _ID, so image 42 with thumbnail row 7 gives the base followed by "/7". It returns null when
     * there is no row or the file is missing or empty. Any selector other than
     * EXTERNAL_CONTENT_URI picks the internal table.
     */
    private String getThumbnailUri(int imageId, int contentUri) {
        String thumbnailUri = null;
        String thumbnailBaseUri = null;
        String[] projection = {MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Thumbnails.DATA,
                MediaStore.Images.Thumbnails.IMAGE_ID};

        Cursor cursor = null;
        if (contentUri == EXTERNAL_CONTENT_URI) {
            thumbnailBaseUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI.toString();
            cursor = getContentResolver().query(
                    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Images.Thumbnails.IMAGE_ID + "='"
                            + String.valueOf(imageId) + "'", null, null);
        } else {
            thumbnailBaseUri = MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI.toString();
            cursor = getContentResolver().query(
                    MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Images.Thumbnails.IMAGE_ID + "='"
                            + String.valueOf(imageId) + "'", null, null);
        }

        // Only the first matching thumbnail row is read.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            String thumbnailPath = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Images.Thumbnails.DATA));
            File file = new File(thumbnailPath);
            if (file.exists() && file.length() > 0) {
                thumbnailUri = thumbnailBaseUri
                        + "/"
                        + cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Images.Thumbnails._ID));
                // The cursor is closed on both exits: here before the early return, and below on
                // the null path.
                cursor.close();
                return thumbnailUri;
            }
        }

        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    private void getImages() {
        // Runs off the UI thread; each match is handed over through publishProgress, so the shared
        // lists and the count are only changed on the UI thread.
        task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                Cursor externalPhotoCursor = null;
                Cursor internalPhotoCursor = null;

                String[] filePathColumn = {MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.MIME_TYPE};

                // Stays empty when external storage is not mounted; the external cursor is then
                // null and the external loop is skipped.
                String externalImageBaseUri = "";

                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {

                    // Only rows with a positive size and an image MIME type are taken, most
                    // recently modified first, so the grid opens with the latest photos.
                    externalPhotoCursor = getContentResolver()
                            .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    filePathColumn, "_size>0 and mime_type like 'image%'",
                                    null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

                    externalImageBaseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            .toString();
                    if (externalPhotoCursor != null) {
                        externalPhotoTotalCount = externalPhotoCursor.getCount();
                    }
                }

                // Internal storage is queried whether or not external storage is mounted, and its
                // photos follow all external ones in the grid.
                internalPhotoCursor = getContentResolver()
                        .query(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                                filePathColumn, "_size>0 and mime_type like 'image%'",
                                null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
                String internalImageBaseUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI
                        .toString();
                internalPhotoTotalCount = internalPhotoCursor.getCount();

                try {
                    if (externalPhotoCursor != null) {
                        for (int i = 0; i < externalPhotoTotalCount; i++) {
                            if (isCancelled()) break;
                            // Rows are visited by position, up to the count taken before the loop.
                            int columnIndexId = externalPhotoCursor.getColumnIndex(MediaStore.Images.Media._ID);
                            externalPhotoCursor.moveToPosition(i);
                            String thumbnailUri = getThumbnailUri(externalPhotoCursor.getInt(columnIndexId),
                                    EXTERNAL_CONTENT_URI);
                            // With no usable thumbnail the full image is shown instead, but only
                            // if its file is on disk; rows whose file is gone are skipped and
                            // never reach the lists.
                            if (thumbnailUri == null) {
                                File photoFile = new File(externalPhotoCursor.getString(
                                        externalPhotoCursor.getColumnIndex(MediaStore.Images.Media.DATA)
                                ));

                                if (photoFile.exists()) {
                                    thumbnailUri = externalImageBaseUri + "/" + externalPhotoCursor.getInt(columnIndexId);
                                } else {
                                    continue;
                                }
                            }

                            // The lists are appended on the UI thread, in onProgressUpdate.
                            publishProgress(thumbnailUri, externalImageBaseUri + "/" + externalPhotoCursor.getInt(columnIndexId));
                        }
                    }

                    // Same steps as the external loop, against the internal table.
                    for (int i = 0; i < internalPhotoTotalCount; i++) {
                        if (isCancelled()) break;
                        int columnIndexId = internalPhotoCursor
                                .getColumnIndex(MediaStore.Images.Media._ID);
                        internalPhotoCursor.moveToPosition(i);
                        String thumbnailUri = getThumbnailUri(internalPhotoCursor.getInt(columnIndexId),
                                INTERNAL_CONTENT_URI);
                        if (thumbnailUri == null) {
                            File photoFile = new File(internalPhotoCursor.getString(
                                    internalPhotoCursor.getColumnIndex(MediaStore.Images.Media.DATA)));

                            if (photoFile.exists()) {
                                thumbnailUri = internalImageBaseUri + "/" + internalPhotoCursor.getInt(columnIndexId);
                            } else {
                                continue;
                            }
                        }

                        publishProgress(thumbnailUri, internalImageBaseUri + "/" + internalPhotoCursor.getInt(columnIndexId));
                    }
                } catch (Exception e) {
                    // A failure ends both loops; photos already published stay in the grid, and
                    // finally still closes the cursors.
                    Logger.getLogger().e(e.toString());
                    MiaCommon.showAlertDialog("获取图片出错", SelectPhotosActivity.this);
                } finally {
                    if (externalPhotoCursor != null) {
                        externalPhotoCursor.close();
                    }
                    internalPhotoCursor.close();
                }

                // onPostExecute is not overridden; the grid is complete once the last progress
                // update has been handled.
                return null;
            }

            /**
             * Runs on the UI thread for each photo the loop found: both lists are appended before
             * the count, so getCount() never exceeds either list's length. The adapter is created
             * with the first photo and told of each later one.
             */
            @Override
            protected void onProgressUpdate(Object... uris) {
                displayPhotoUris.add((String) uris[0]);
                originalPhotoUris.add((String) uris[1]);
                photoTotalCount++;
                if (photoAdapter == null) {
                    setGalleryAdapter();
                } else {
                    photoAdapter.notifyDataSetChanged();
                }
            }
        };
        task.execute();
    }

    private void initViews() {
        gvGalleryThumb = (GridView) findViewById(R.id.gv_photo_grid);
        btnPhotoSelectDone = (Button) findViewById(R.id.btn_photo_select_done);
    }

    /**
     * Done refuses an empty selection with a toast; otherwise it returns the whole
     * selectedPhotoUris list, including entries that came in with the intent.
     */
    private void setOnClickListener() {
        btnPhotoSelectDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentSelectedPhotoCount == 0) {
                    MiaCommon.showErrorToast(SelectPhotosActivity.this, "请选择至少1张图片!");
                } else {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra(
                            Constants.INTENT_KEY_SELECTED_PHOTOS_URI, selectedPhotoUris);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result is set before finishing so the caller can tell a cancel from Done.
        setResult(RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    /**
     * Grid adapter over the activity's shared lists; each cell's position is written as the view
     * id of its checkbox and image, so click handlers can map back to originalPhotoUris.
     */
    public class PhotoAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;

        public PhotoAdapter() {
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Grows as rows arrive, so getView is only asked for positions already present in both
            // lists.
            return photoTotalCount;
        }

        @Override
        public Object getItem(int i) {
            // The position itself stands in for the item.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Toggles one photo: the checkbox id gives the position, and whether that photo's original
         * URI is in selectedPhotoUris decides between untick and tick. The count, the button
         * label, the check icon and the list change together.
         */
        private void changeCheckBoxStatus(View view) {
            CheckBox checkBox = (CheckBox) view;
            int position = checkBox.getId();
            if (selectedPhotoUris.contains(originalPhotoUris.get(position))) {
                currentSelectedPhotoCount--;
                btnPhotoSelectDone.setText("添加照片(" + currentSelectedPhotoCount + "/"
                        + Configuration.MAX_NUMBER_OF_PHOTOS + ")");
                checkBox.setButtonDrawable(getResources().getDrawable(
                        R.drawable.loan_request_image_select_cancel));
                checkBox.setChecked(false);

                // Removes the photo's URI from the selection list.
                for (int i = 0; i < selectedPhotoUris.size(); i++) {
                    if (selectedPhotoUris.get(i).equals(originalPhotoUris.get(position))) {
                        selectedPhotoUris.remove(i);
                    }
                }
            } else {
                // At the limit a tick is refused: the toast shows and the photo stays out, with
                // the count unchanged. setClickable(false) is undone right after by the click
                // listener set in getView.
                if ((currentSelectedPhotoCount + 1) > Configuration.MAX_NUMBER_OF_PHOTOS) {
                    checkBox.setClickable(false);
                    MiaCommon.showErrorToast(SelectPhotosActivity.this, "最多只能上传"
                            + Configuration.MAX_NUMBER_OF_PHOTOS + "张图片!");
                } else {
                    currentSelectedPhotoCount++;
                    btnPhotoSelectDone.setText("添加照片(" + currentSelectedPhotoCount + "/"
                            + Configuration.MAX_NUMBER_OF_PHOTOS + ")");
                    checkBox.setButtonDrawable(getResources().getDrawable(
                            R.drawable.loan_request_image_selected));
                    checkBox.setChecked(true);
                    selectedPhotoUris.add(originalPhotoUris.get(position));
                }
            }
        }

        /**
         * Redraws a cell from selectedPhotoUris alone without changing counts; recycled cells
         * would otherwise keep the previous photo's check state.
         */
        private void setCheckBoxStatus(View view) {
            CheckBox checkBox = (CheckBox) view;
            int position = checkBox.getId();
            if (selectedPhotoUris.contains(originalPhotoUris.get(position))) {
                checkBox.setButtonDrawable(getResources().getDrawable(
                        R.drawable.loan_request_image_selected));
                checkBox.setChecked(true);
            } else {
                checkBox.setButtonDrawable(getResources().getDrawable(
                        R.drawable.loan_request_image_select_cancel));
                checkBox.setChecked(false);
            }
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A new cell is inflated and its holder stored in the tag. A reused cell gets its
            // holder back and its old bitmap cleared, so the previous photo does not show while
            // the new one loads.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.layout_select_photos_item, null);
                viewHolder.sivPhoto = (SquareImageView) convertView.findViewById(R.id.siv_gallery_photo);
                viewHolder.cbImageCheckBox = (CheckBox) convertView.findViewById(R.id.cb_gallery_item);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.sivPhoto.setImageBitmap(null);
            }
            // Ids and listeners are reset on every bind, so a recycled cell acts on its current
            // position.
            viewHolder.cbImageCheckBox.setId(i);
            viewHolder.sivPhoto.setId(i);
            viewHolder.cbImageCheckBox
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            changeCheckBoxStatus(view);
                            // Re-enables the checkbox in case changeCheckBoxStatus disabled it at
                            // the limit.
                            view.setClickable(true);
                        }
                    });
            final ViewHolder holder = viewHolder;
            viewHolder.sivPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the picture acts as a tap on its checkbox and goes through the same
                    // toggle path.
                    holder.cbImageCheckBox.performClick();
                }
            });
            setCheckBoxStatus(viewHolder.cbImageCheckBox);

            // RGB_565 uses two bytes per pixel instead of four, halving the memory of each decoded
            // picture; images fade in over 30 ms.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .decodingOptions(new BitmapFactory.Options())
                    .displayer(new FadeInBitmapDisplayer(30))
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            // Loads the display URI, which is the thumbnail when one was found, into the cell.
            imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(
                    displayPhotoUris.get(i), viewHolder.sivPhoto, options);

            return convertView;
        }
    }

    /**
     * Child views of one grid cell, kept in the cell's tag so recycling skips findViewById.
     */
    class ViewHolder {
        SquareImageView sivPhoto;
        CheckBox cbImageCheckBox;
    }
}
