/*
 * Adapts a caller-owned list of photo URI strings for a grid of selected photos, keeping an empty
 * string at the end as a camera slot for adding more. numberOfSelectedPhotos counts real photos
 * apart from the list size; the caller keeps it current through the setter and incrementer, and
 * the remove button in getView lowers it. The camera slot is drawn only while that count is below
 * Configuration.MAX_NUMBER_OF_PHOTOS, and removing a photo at the limit appends the slot again.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obnovan.MiaAndroid.R;
import com.obnovan.MiaAndroid.infrastructure.Configuration;
import com.obnovan.MiaAndroid.utilities.BitmapUtils;
import com.obnovan.MiaAndroid.utilities.FileUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * 已选择照片的adapter
 */
public class SelectedPhotoListAdapter extends BaseAdapter {

	protected Context context;

	/**
	 * Shared with the caller, who sees every add and remove made here; the constructor clears it.
	 */
	protected ArrayList<String> photoUris;
	/**
	 * getView compares this with the limit to decide whether the last entry is the camera slot, so
	 * it has to match the number of real photos in the list.
	 */
	public int                  numberOfSelectedPhotos;

    private DisplayImageOptions options;
	
	public SelectedPhotoListAdapter(Context context, ArrayList<String> photoUris) {
		super();

		this.context               = context;
		this.photoUris             = photoUris;
		this.numberOfSelectedPhotos= 0;
		this.photoUris.clear();
		addCameraIcon();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ico_camera)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .build();
	}
	
	/**
	 * 在photoUris的末尾加一个相机图标
	 */
	public void addCameraIcon() {
		
		int cameraIconPosition = photoUris.size();
		// An empty string marks the camera slot, always at the end where getView looks for it.
		photoUris.add(cameraIconPosition, "");
	}
	
	/**
	 * 移除photoUris末尾的相机图标
	 */
	public void removeCameraIcon() {
		
		int cameraIconPosition = photoUris.size() - 1;
		// Removes whatever entry is last, so it belongs after the camera slot was added; on an
		// empty list the index is -1 and remove throws.
		photoUris.remove(cameraIconPosition);
	}
	
	/**
	 * 获取已选照片的数目
	 */
	public int getNumberOfSelectedPhotos() {
		return this.numberOfSelectedPhotos;
	}
	
	/**
	 * 设置已选照片的数目
	 */
	public void setNumberOfSelectedPhotos(int newNum) {
		this.numberOfSelectedPhotos = newNum;
	}

	/**
	 * 增加已选照片数目并返回
	 */
	public int incrementNumberOfSelectedPhotos(int incrementNum) {
		this.numberOfSelectedPhotos += incrementNum;
		return this.numberOfSelectedPhotos;
	}
	
	@Override
	public int getCount() {
		return photoUris != null ? photoUris.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return photoUris.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.layout_photo_preview_item, null);
		}

		final ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.iv_image_preview);
		final ImageView ivRemove = (ImageView) convertView.findViewById(R.id.iv_remove_photo);
		
		// Only the last position can be the camera slot, and only while fewer than the maximum
		// photos are selected; at the limit the last entry is drawn as a photo.
		if (position == photoUris.size()-1 && numberOfSelectedPhotos < Configuration.MAX_NUMBER_OF_PHOTOS) {
			// 最后一张
            ivPhoto.setImageResource(R.drawable.ico_camera);
            ivPhoto.setScaleType(ImageView.ScaleType.CENTER);
			ivRemove.setVisibility(View.GONE);
		} else {
			// 非最后一张
            String photoFilePath = FileUtils.getPath(context, Uri.parse(photoUris.get(position)));
			// Decoded on the UI thread each time the row is bound, with 400 by 400 passed to
			// BitmapUtils as the target size.
			Bitmap photoThumbnail = BitmapUtils.decodeSampledBitmapFromFilePath(photoFilePath, 400, 400);
			ivPhoto.setImageBitmap(photoThumbnail);
            ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ivRemove.setVisibility(View.VISIBLE);
			ivRemove.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					if (e.getAction() == MotionEvent.ACTION_DOWN) {
						// Acts on ACTION_DOWN and consumes every touch, so a press alone removes
						// the photo; position is the one captured when this row was bound, and the
						// grid is refreshed right after.
						photoUris.remove(position);
						numberOfSelectedPhotos--;
						// The camera slot was absent at the limit, so dropping to one below brings
						// it back; e.g. with a limit of 9, removing one of 9 photos leaves 8 and
						// appends the slot.
						if (numberOfSelectedPhotos == Configuration.MAX_NUMBER_OF_PHOTOS - 1) { // 从上限移除一张后重新显示相机图标
							addCameraIcon();
						}
						notifyDataSetChanged();
					} 
					return true;
				}

			});
		}
		
		return convertView;	
	}

}
