// Stand-in for com.tools.HorizontalListView, an outside horizontal list widget: a small working
// replacement that lays its adapter's views out side by side in one row (each as tall as the
// list), scrolls the row sideways by dragging and reports a tap on an item through
// performItemClick to the OnItemClickListener, passing itself as the parent.
package com.tools;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter = null;
    /** The view shown at each position, handed back to the adapter as convertView. */
    private final List<View> rowViews = new ArrayList<>();
    private int contentWidth = 0;
    private final int touchSlop;
    private float downX = 0;
    private float lastX = 0;
    private boolean dragging = false;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            rowViews.clear();
            requestLayout();
            invalidate();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) adapter.unregisterDataSetObserver(observer);
        adapter = newAdapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        rowViews.clear();
        scrollTo(0, 0);
        requestLayout();
    }

    /** The row keeps no selection of its own; the adapter marks the chosen item. */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        removeAllViewsInLayout();
        int count = (adapter == null) ? 0 : adapter.getCount();
        int h = bottom - top;
        // Adapters size their views from the list's height, so no row is built before it has one.
        if (h <= 0) return;
        int x = 0;
        for (int i = 0; i < count; i++) {
            View convert = (i < rowViews.size()) ? rowViews.get(i) : null;
            View child = adapter.getView(i, convert, this);
            if (i < rowViews.size()) rowViews.set(i, child);
            else rowViews.add(child);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp == null) lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, h);
            addViewInLayout(child, -1, lp, true);
            int wSpec = (lp.width >= 0) ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.AT_MOST);
            int hSpec = MeasureSpec.makeMeasureSpec((lp.height >= 0) ? Math.min(lp.height, h) : h, MeasureSpec.EXACTLY);
            child.measure(wSpec, hSpec);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        while (rowViews.size() > count) rowViews.remove(rowViews.size() - 1);
        contentWidth = x;
        scrollTo(clampScroll(getScrollX()), 0);
    }

    private int clampScroll(int sx) {
        int max = Math.max(0, contentWidth - getWidth());
        return Math.max(0, Math.min(sx, max));
    }

    /** Position of the item under the point (view coordinates), or -1. */
    private int positionAt(float x, float y) {
        float cx = x + getScrollX();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (cx >= child.getLeft() && cx < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop) dragging = true;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(x - downX) > touchSlop) dragging = true;
                if (dragging) {
                    scrollTo(clampScroll(getScrollX() + (int) (lastX - x)), 0);
                    lastX = x;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    int position = positionAt(x, ev.getY());
                    if (position >= 0) {
                        performItemClick(getChildAt(position), position, adapter.getItemId(position));
                    }
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
