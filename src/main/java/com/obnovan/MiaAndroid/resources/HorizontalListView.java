/*
 * Gives each adapter item one child view in a single horizontal row and scrolls the row by
 * shifting all children left by scrollOffset. A data change, from the observer or from setAdapter,
 * only sets dataChanged and requests layout. The next onMeasure or onLayout rebuilds every child
 * from the adapter and measures it to its natural width. positionChildren then clamps the offset
 * and places the children. A horizontal move past the touch slop is taken from the children as a
 * drag. A release without a drag calls performItemClick for the child under the finger.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向列表：一行排开adapter的全部项，手指左右拖动滚动。
 * Meant for short lists (selected photos, selected contacts): every item has a child view.
 * A tap on an item that does not handle the touch itself goes to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /** Pixels the row is scrolled to the left. */
    private int scrollOffset = 0;
    /**
     * Position to scroll to at the next layout, or -1 when none is pending.
     */
    private int pendingSelection = -1;
    /**
     * Set by the observer; cleared only by rebuildChildren.
     */
    private boolean dataChanged = false;

    private final int touchSlop;
    private float downX, lastX;
    private boolean dragging = false;
    /** False when a child took the ACTION_DOWN: the gesture is then no tap on an item. */
    private boolean downReceived = false;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Invalidation is treated like a change: the row is rebuilt on the next layout.
            onChanged();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // Unregistering stops the previous adapter from triggering rebuilds of this view.
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        // A new adapter starts at the left edge; the observer call marks the data as changed so
        // the next layout builds its children.
        scrollOffset = 0;
        dataSetObserver.onChanged();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /** Scrolls so that the item at position is the first one shown (as far as the row allows). */
    @Override
    public void setSelection(int position) {
        // Negative positions count as 0; a position past the last item scrolls as far as the row
        // allows, because onLayout stops at the child count and positionChildren clamps the
        // offset.
        pendingSelection = Math.max(0, position);
        requestLayout();
    }

    @Override
    public int getFirstVisiblePosition() {
        // First child whose right edge lies past the left padding, meaning at least partly
        // visible; 0 when there are no children.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getRight() > getPaddingLeft()) {
                return i;
            }
        }
        return 0;
    }

    /** Children are rebuilt in the measure pass after a data change, never during a touch. */
    private void rebuildChildren() {
        removeAllViewsInLayout();
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            // convertView is always null, so views are never recycled and each rebuild creates
            // every item view afresh.
            View child = adapter.getView(i, null, this);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                // A view without layout params gets its natural width and the row's full height.
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, lp, true);
        }
        dataChanged = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            rebuildChildren();
        }
        int paddingV = getPaddingTop() + getPaddingBottom();
        int totalWidth = 0, maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // A child with a fixed width is measured exactly; any other child is measured
            // unconstrained and takes its natural width. The row's width is the sum of these
            // widths.
            int childWidthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, paddingV, lp.height));
            totalWidth += child.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // Example: three 100 px children, no padding and an AT_MOST 250 spec give a width of 250.
        setMeasuredDimension(resolveSize(totalWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(maxHeight + paddingV, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (dataChanged) {
            rebuildChildren();
            // A data change that reaches layout without a new measure pass still needs measured
            // children, so the view measures itself at its current size.
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        }
        if (pendingSelection >= 0) {
            scrollOffset = 0;
            // Example: children 80, 120 and 100 px wide with setSelection(2) give an offset of
            // 200, which positionChildren may then reduce.
            for (int i = 0; i < Math.min(pendingSelection, getChildCount()); i++) {
                scrollOffset += getChildAt(i).getMeasuredWidth();
            }
            pendingSelection = -1;
        }
        positionChildren();
    }

    /** Clamps the offset to the row's width and places the children one after another. */
    private void positionChildren() {
        int totalWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            totalWidth += getChildAt(i).getMeasuredWidth();
        }
        // At the furthest scroll, the last child's right edge sits on the inner right edge.
        // Example: children totalling 500 px in a 320 px view with 10 px padding on each side give
        // a maxOffset of 200; a row narrower than the view gives 0.
        int maxOffset = Math.max(0, totalWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxOffset));

        int x = getPaddingLeft() - scrollOffset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                dragging = false;
                // Cleared here and set in onTouchEvent: when a child consumes ACTION_DOWN, this
                // view's onTouchEvent never sees it.
                downReceived = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A horizontal drag is taken from the children, so it scrolls instead of tapping.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    startDragging(ev);
                }
                break;
            default:
                break;
        }
        // Once this returns true, the children receive ACTION_CANCEL and the rest of the gesture
        // goes to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                dragging = false;
                downReceived = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDragging(ev);
                }
                if (dragging) {
                    // Moving the finger left (x shrinking) raises the offset, so the content
                    // follows the finger.
                    scrollOffset += (int) (lastX - ev.getX());
                    lastX = ev.getX();
                    positionChildren();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Counts as a tap only with no drag and a down seen here; a gesture that started
                // on a child that consumed it is not treated as a tap.
                if (!dragging && downReceived) {
                    performItemClickAt((int) ev.getX(), (int) ev.getY());
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void startDragging(MotionEvent ev) {
        dragging = true;
        lastX = ev.getX();
        if (getParent() != null) {
            // Stops a scrolling parent from taking over the gesture while the row is dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void performItemClickAt(int x, int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                // Position and id come from the child index, which matches the adapter position
                // because there is one child per item, in order.
                performItemClick(child, i, adapter.getItemId(i));
                return;
            }
        }
    }
}
