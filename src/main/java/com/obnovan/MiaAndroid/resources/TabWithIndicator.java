/*
 * Draws a row of tab titles with a sliding underline tied to a ViewPager. init builds one child
 * per title, using the index as the child's id, then selects a tab; tapping a tab selects it and
 * moves the pager to the same index. The host passes the pager's scroll position to onScrolled and
 * the settled page to onSwitched, and onDraw places the underline from the selected index plus the
 * scroll offset. init must run before any tap or selection, because setCurrentTab uses the pager
 * it stores.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;

import java.util.List;

public class TabWithIndicator extends LinearLayout implements View.OnClickListener {

	// 布局加载器
	private LayoutInflater layoutInflater;
	
	// 当前选中项 
	private int selectedPosition = 0;
	// Paint
	private Paint paint;
	/**
	 * Line width in pixels; the line is centred on the bottom edge, so only its upper half lies
	 * inside the view.
	 */
	private static final float PAINT_STROKE = 15.0f;

	// Tab数量
	private int tabCount;
	// 当前滚动的宽度
	private int currentScrollWidth = 0;
	// Tab配置
	private List<String> tabTitles;
	// 当前Tab的宽度
	private int perItemWidth = 0;
	// 标签对应ViewPager
	private ViewPager viewPager;
	
	public TabWithIndicator(Context context) {
		super(context);
		initDraw();
	}

	public TabWithIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDraw();
	}

	public TabWithIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDraw();
	}

	private void initDraw() {
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(getResources().getColor(R.color.obnovan_blue));
		paint.setStrokeWidth(PAINT_STROKE);
		
		layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private void addTabItem(int position) {
		View tabWithIndicatorItem = layoutInflater.inflate(R.layout.layout_tab_with_indicator, this, false);
		TextView tvTabTitle = (TextView) tabWithIndicatorItem.findViewById(R.id.tv_tab_title);
		tvTabTitle.setText(tabTitles.get(position));
		tabWithIndicatorItem.setOnClickListener(this);
		// The id doubles as the tab's index, which onClick passes back to setCurrentTab.
		tabWithIndicatorItem.setId(position);
		addView(tabWithIndicatorItem);
	}

	private void setCurrentTab(int position) {
		// Out-of-range positions are ignored, leaving both the tabs and the pager unchanged.
		if (position >= 0 && position < getChildCount()) {

			// 取消旧选项, 标记新选项
			View oldTab = getChildAt(selectedPosition);
			oldTab.setSelected(false);
			((TextView) oldTab.findViewById(R.id.tv_tab_title)).setTextColor(getResources().getColor(R.color.obnovan_font_light));

			selectedPosition = position;
			View newTab = getChildAt(selectedPosition);
			newTab.setSelected(true);
			((TextView) newTab.findViewById(R.id.tv_tab_title)).setTextColor(getResources().getColor(R.color.obnovan_blue));

			// 切换ViewPager
			viewPager.setCurrentItem(selectedPosition);

			// 刷新界面
			invalidate();
		}
	}

	public void init(int currentPosition, List<String> titles, ViewPager vp) {
		removeAllViews();
		// Reset before selecting so the deselect step targets child 0 of the rebuilt row rather
		// than an index from the old titles.
		selectedPosition = 0;
		tabTitles = titles;
		viewPager = vp;
		tabCount = titles.size();
		for (int i = 0; i < tabCount; i++) {
			addTabItem(i);
		}
		setCurrentTab(currentPosition);
	}

	/**
	 * 页面滚动调用
	 */
	public void onScrolled(int x) {

		// x is the pager's total horizontal scroll; onDraw turns it into an offset from the
		// selected page.
		currentScrollWidth = x;
		invalidate();
	}

	/**
	 * 页面选择完成后调用.
	 */
	public void onSwitched(int position) {
		// Does nothing when the pager settles on the tab already selected, as after a tap.
		if (selectedPosition != position) {
			setCurrentTab(position);
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 画当前滚动条
		float scrollOffset;
		if (tabCount != 0) {
			// 存在子选项
			perItemWidth = getWidth() / tabCount;
			// Integer arithmetic, taking this view's width as the page width: the drag past the
			// selected page's start is divided by the tab count, so the line moves one tab width
			// per page. E.g. width 900, 3 tabs, no margin, selected 1, x 1200: offset (1200 − 900)
			// / 3 = 100, and the line runs from 400 to 700.
			scrollOffset = (currentScrollWidth - selectedPosition * (getWidth() + viewPager.getPageMargin())) / tabCount;
		} else {
			// 不存在子选项
			perItemWidth = getWidth();
			// With no tabs the line spans the full width, shifted by the raw scroll.
			scrollOffset = currentScrollWidth;
		}

		float startX = selectedPosition * perItemWidth + scrollOffset;
		float startY = getHeight();
		float stopX = (selectedPosition + 1) * perItemWidth + scrollOffset;
		float stopY = getHeight();

		canvas.drawLine(startX, startY, stopX, stopY, paint);
	}

	@Override
	public void onClick(View v) {
		// 更换TAB
		setCurrentTab(v.getId());
	}
}
