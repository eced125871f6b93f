/*
 * Backs a ViewPager with a list of already-built views: instantiateItem attaches the stored view
 * for a position to the container and returns the view itself as the page key, destroyItem
 * detaches it, and isViewFromObject matches by identity. The add, get and remove helpers check
 * bounds, log and leave the list unchanged on a bad index, so callers get null, an unchanged size
 * or false instead of an exception.
 */
package com.obnovan.MiaAndroid.resources;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.obnovan.MiaAndroid.infrastructure.Logger;

import java.util.ArrayList;

/**
 * 运营活动卡片适配器
 */
public class OperationCardPagerAdapter extends PagerAdapter {

	/**
	 * Views stay here for the adapter's lifetime; destroyItem only detaches a page, so the same
	 * view is re-added when the page returns.
	 */
	private ArrayList<View> views = new ArrayList<>();

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		View v = views.get(position);
		container.addView(v);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

	    container.removeView((View) object);
	}

	@Override
	public int getCount() {

		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {

		return view == object;
	}
	
	/**
	 * 获取指定位置的View
	 * @return View
	 */
	public View getView(int position) {
		View view = null;
		if (position >= 0 && position < views.size()) {
			view = views.get(position);
		} else {
			Logger.getLogger().e("getView position out of bound: " + position + ", size: " + views.size());
		}
		return view;
	}
	
	/**
	 * 向末尾添加1个View
	 * @return 添加之后的View总数
	 */
	public int addView(View view) {
		views.add(view);
		return views.size();
	}
	
	/**
	 * 向指定位置添加1个View
	 * @return 添加之后的View总数
	 */
	public int addView(int index, View view) {
		// index may equal the size, which appends; e.g. with 3 views index 3 is accepted and 4 is
		// logged and ignored.
		if (index < 0 || index > views.size()) {
			Logger.getLogger().e("addView index out of bound: " + index + ", size: " + views.size());
		} else {
			views.add(index, view);
		}
		return views.size();
	}
	
	/**
	 * 删除指定位置的一个View
	 * @return 删除是否成功
	 */
	public boolean removeView(int index) {
		
		boolean success = true;
		if (index < 0 || index >= views.size()) {
			Logger.getLogger().e("removeView index out of bound: " + index + ", size: " + views.size());
			success = false;
		} else {
			views.remove(index);
		}
		
		return success;
	}
}
