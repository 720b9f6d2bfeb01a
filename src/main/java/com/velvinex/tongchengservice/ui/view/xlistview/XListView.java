package com.velvinex.tongchengservice.ui.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a pull-to-refresh header row and a load-more footer row. The header is a list
 * row of its own, so list positions count it (data index 0 is at position 1).
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    /** Called when the user asks for a refresh or for more rows. */
    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** A pull moves the header by this fraction of the finger's move. */
    private static final float PULL_RATIO = 1.8f;

    private IXListViewListener listener;
    /** The header's box: its height is the visible height of the header. */
    private LinearLayout header;
    private TextView headerHint;
    private TextView headerTime;
    private int headerFullHeight;
    private TextView footerHint;
    private float lastY = -1;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable = true;
    private boolean autoLoadEnable = true;
    private boolean refreshing;
    private boolean loading;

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
        headerFullHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        // The header row wraps a box whose height is what shows; the box's content keeps the full
        // height. (A list row of height 0 itself would be measured to its content.)
        LinearLayout row = new LinearLayout(context);
        header = new LinearLayout(context);
        header.setGravity(Gravity.BOTTOM);
        row.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        headerHint = new TextView(context);
        headerHint.setText("下拉刷新");
        headerTime = new TextView(context);
        content.addView(headerHint);
        content.addView(headerTime);
        header.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerFullHeight));
        addHeaderView(row, null, false);

        LinearLayout footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER);
        footerHint = new TextView(context);
        footerHint.setText("查看更多");
        int pad = headerFullHeight / 4;
        footerHint.setPadding(pad, pad, pad, pad);
        footerHint.setOnClickListener(v -> startLoadMore());
        footer.addView(footerHint);
        addFooterView(footer, null, false);

        super.setOnScrollListener(this);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    /** Shows or hides the footer's content; while hidden the footer asks for nothing. */
    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footerHint.setVisibility(enable ? VISIBLE : GONE);
        if (enable && !loading) {
            footerHint.setText("查看更多");
        }
    }

    /** Whether the footer loads more by itself once the end of the list shows. */
    public void setAutoLoadEnable(boolean enable) {
        autoLoadEnable = enable;
    }

    public void setRefreshTime(String time) {
        headerTime.setText(time);
    }

    /** Ends the refresh: the header closes. */
    public void stopRefresh() {
        refreshing = false;
        headerHint.setText("下拉刷新");
        setHeaderHeight(0);
    }

    /** Ends the loading of more rows: the footer reads 查看更多 again. */
    public void stopLoadMore() {
        loading = false;
        footerHint.setText("查看更多");
    }

    private void startLoadMore() {
        if (!pullLoadEnable || loading || refreshing) {
            return;
        }
        loading = true;
        footerHint.setText("正在加载...");
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private int headerHeight() {
        return header.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        lp.height = Math.max(0, height);
        header.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
                        && (headerHeight() > 0 || dy > 0)) {
                    setHeaderHeight(headerHeight() + (int) (dy / PULL_RATIO));
                    headerHint.setText(headerHeight() > headerFullHeight ? "松开刷新数据" : "下拉刷新");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (pullRefreshEnable && !refreshing && headerHeight() > headerFullHeight) {
                    refreshing = true;
                    headerHint.setText("正在加载...");
                    setHeaderHeight(headerFullHeight);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else if (!refreshing) {
                    headerHint.setText("下拉刷新");
                    setHeaderHeight(0);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /** Loads more by itself when auto-load is on and the last row (the footer) shows. */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (autoLoadEnable && visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            startLoadMore();
        }
    }
}
