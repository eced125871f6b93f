/*
 * A ListView with a pull-down refresh header and a tap-to-load footer. onTouchEvent turns finger
 * movement into a header height through setHeaderVisibleHeight and picks the header's look through
 * setHeaderState. A release past the full header height starts a refresh. The refreshing and
 * loadingMore flags block a second trigger until the owner calls stopRefresh or stopLoadMore. Both
 * events go to the one IXListViewListener, when one is set.
 */
package com.obnovan.MiaAndroid.resources.XListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnovan.MiaAndroid.R;

/**
 * 下拉刷新、点击加载更多的ListView。
 * The refresh header is always the list's one header view, so adapter rows start at position 1.
 */
public class XListView extends ListView {

    /**
     * Callbacks for the owner of the list. After onRefresh the owner must call stopRefresh, and
     * after onLoadMore it must call stopLoadMore; otherwise the flag stays set and no further
     * refresh or load can start.
     */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** The header grows by the finger distance divided by this, so a pull feels damped. */
    private static final float PULL_RATIO = 1.8f;
    /**
     * Header looks. setHeaderState skips a state equal to the current one, so the many ACTION_MOVE
     * events don't reset the views again and again.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_REFRESHING = 2;

    private IXListViewListener listener;

    private View headerView, headerContainer, headerContent;
    private ImageView ivHeaderArrow;
    private ProgressBar pbHeader;
    private TextView tvHeaderHint, tvHeaderTime;
    private View footerView, footerContent;
    private ProgressBar pbFooter;
    private TextView tvFooterHint;

    /** Full height of the header content; pulling the header past it arms a refresh. */
    private int headerHeight;
    /**
     * Kept as a float so that small damped deltas add up across moves; only the layout height is
     * truncated to int.
     */
    private float headerVisibleHeight = 0;
    private int headerState = STATE_NORMAL;
    /**
     * Raw Y of the previous touch event; -1 means no gesture is being tracked, and UP or CANCEL
     * resets it to -1.
     */
    private float lastY = -1;

    /**
     * Refresh starts enabled and load-more disabled, which matches the footer content being hidden
     * in init.
     */
    private boolean pullRefreshEnabled = true;
    private boolean pullLoadEnabled = false;
    private boolean refreshing = false;
    private boolean loadingMore = false;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        headerView = LayoutInflater.from(context).inflate(R.layout.layout_xlistview_header, null);
        headerContainer = headerView.findViewById(R.id.xlistview_header_container);
        headerContent = headerView.findViewById(R.id.xlistview_header_content);
        ivHeaderArrow = (ImageView) headerView.findViewById(R.id.xlistview_header_arrow);
        pbHeader = (ProgressBar) headerView.findViewById(R.id.xlistview_header_progressbar);
        tvHeaderHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
        tvHeaderTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
        // Read from the layout params, so the layout must give the header content a fixed pixel
        // height; WRAP_CONTENT or MATCH_PARENT would give a negative value here.
        headerHeight = headerContent.getLayoutParams().height;
        // Added in the constructor, so before any setAdapter call; false keeps the header from
        // being selectable as a list item.
        addHeaderView(headerView, null, false);

        footerView = LayoutInflater.from(context).inflate(R.layout.layout_xlistview_footer, null);
        footerContent = footerView.findViewById(R.id.xlistview_footer_content);
        pbFooter = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
        tvFooterHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
        // The whole footer takes the tap; startLoadMore ignores it while load-more is off or a
        // load is running.
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // Stays hidden until setPullLoadEnable(true).
        footerContent.setVisibility(View.GONE);
        addFooterView(footerView, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnabled = enable;
        // INVISIBLE still keeps the content's space, so the height is also set to 0 when refresh
        // is disabled.
        headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        if (!enable) {
            setHeaderVisibleHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnabled = enable;
        footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
        if (!enable) {
            // Turning load-more off during a load also restores the footer hint.
            stopLoadMore();
        }
    }

    /** 刷新完成：收起头部 */
    public void stopRefresh() {
        // The guard makes repeated or unmatched calls do nothing.
        if (refreshing) {
            refreshing = false;
            setHeaderState(STATE_NORMAL);
            setHeaderVisibleHeight(0);
        }
    }

    /** 加载更多完成：恢复底部提示 */
    public void stopLoadMore() {
        if (loadingMore) {
            loadingMore = false;
            pbFooter.setVisibility(View.INVISIBLE);
            tvFooterHint.setVisibility(View.VISIBLE);
        }
    }

    public void setRefreshTime(String time) {
        tvHeaderTime.setText(time);
    }

    private void startLoadMore() {
        if (!pullLoadEnabled || loadingMore) {
            return;
        }
        loadingMore = true;
        tvFooterHint.setVisibility(View.INVISIBLE);
        pbFooter.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If the first event seen in a gesture is not ACTION_DOWN, measuring starts from that
        // event, so the first delta is 0 rather than a jump from -1.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving 36 px down gives deltaY = 36, and the header grows by 36 / 1.8 =
                // 20 px.
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Only at the top of the list: pulling down opens the header, pushing up folds it.
                if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0
                        && (headerVisibleHeight > 0 || deltaY > 0)) {
                    setHeaderVisibleHeight(headerVisibleHeight + deltaY / PULL_RATIO);
                    // With headerHeight 60, a visible height of 61 gives READY and 60 gives
                    // NORMAL.
                    setHeaderState(headerVisibleHeight > headerHeight ? STATE_READY : STATE_NORMAL);
                    // Keeps the list pinned at its top while the header grows, so the pull resizes
                    // the header instead of scrolling the rows.
                    setSelection(0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                // The header then snaps to exactly headerHeight and stays there until stopRefresh.
                if (pullRefreshEnabled && !refreshing && headerVisibleHeight > headerHeight) {
                    refreshing = true;
                    setHeaderState(STATE_REFRESHING);
                    setHeaderVisibleHeight(headerHeight);
                    // The listener may call stopRefresh at once, which folds the header again.
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else if (!refreshing) {
                    // A release short of the threshold folds the header; while a refresh is
                    // running, the header is left at its full height.
                    setHeaderVisibleHeight(0);
                }
                break;
            default:
                break;
        }
        // Every event also reaches ListView, so normal scrolling and row clicks keep working.
        return super.onTouchEvent(ev);
    }

    private void setHeaderVisibleHeight(float height) {
        // Clamped, so pushing up past the top never gives a negative height.
        headerVisibleHeight = Math.max(0, height);
        // The container's height is set rather than the header row's: ListView measures a row
        // whose height is 0 as wrap_content. The content sits at the container's bottom.
        ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
        lp.height = (int) headerVisibleHeight;
        headerContainer.setLayoutParams(lp);
    }

    private void setHeaderState(int state) {
        if (state == headerState) {
            return;
        }
        headerState = state;
        // During a refresh the spinner takes the arrow's place.
        ivHeaderArrow.setVisibility(state == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
        pbHeader.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
        // The arrow points down while pulling and turns up once a release would refresh.
        ivHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
        if (state == STATE_READY) {
            tvHeaderHint.setText(R.string.xlistview_header_hint_ready);
        } else if (state == STATE_REFRESHING) {
            tvHeaderHint.setText(R.string.xlistview_header_hint_loading);
        } else {
            tvHeaderHint.setText(R.string.xlistview_header_hint_normal);
        }
    }
}
