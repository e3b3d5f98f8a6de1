// Stand-in for ca.laplanete's PagedDragDropGrid (not served by any registry here): a grid of items split into pages that swipe sideways, whose items can be dragged to swap, change page or be removed.
package ca.laplanete.mobile.pageddragdropgrid;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each page is as wide as the grid and holds rowCount() x columnCount() cells, filled row by row.
 * A sideways swipe moves to the next or previous page. A tap on an item runs its own click
 * listener, or, if it has none, the grid's (setClickListener) with the item's view. A long press
 * picks an item up: dropped on another item of the page it swaps with it, on the left or right edge
 * it moves to that page, and on the remove zone (when the adapter shows one) it is deleted.
 */
public class PagedDragDropGrid extends ViewGroup {

    private static final int SNAP_DURATION_MS = 250;

    private PagedDragDropGridAdapter adapter;
    private View.OnClickListener clickListener;
    private int currentPage;

    /** Page and index of each item view. */
    private final Map<View, int[]> positions = new HashMap<>();
    private final List<View> itemViews = new ArrayList<>();
    private final TextView removeZone;

    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private boolean swiping;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    private View dragView;
    private boolean dragTouchTaken;
    private float dragStartX;
    private float dragStartY;

    public PagedDragDropGrid(Context context) {
        this(context, null);
    }

    public PagedDragDropGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagedDragDropGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        removeZone = new TextView(context);
        removeZone.setText("Remove");
        removeZone.setGravity(Gravity.CENTER);
        removeZone.setTextColor(Color.WHITE);
        removeZone.setBackgroundColor(Color.argb(0xaa, 0xcc, 0x00, 0x00));
        removeZone.setVisibility(GONE);
    }

    public void setAdapter(PagedDragDropGridAdapter adapter) {
        this.adapter = adapter;
        notifyDataSetChanged();
    }

    /** Runs for taps on items that have no click listener of their own. */
    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    /** Shows page at once (clamped to the pages there are). */
    public void scrollToPage(int page) {
        currentPage = clampPage(page);
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        scrollTo(currentPage * getWidth(), 0);
    }

    /** Rebuilds the item views from the adapter. */
    public void notifyDataSetChanged() {
        removeAllViews();
        positions.clear();
        itemViews.clear();
        if (adapter != null) {
            for (int page = 0; page < adapter.pageCount(); page++) {
                for (int index = 0; index < adapter.itemCountInPage(page); index++) {
                    View item = adapter.view(page, index);
                    wire(item);
                    positions.put(item, new int[]{page, index});
                    itemViews.add(item);
                    addView(item);
                }
            }
        }
        addView(removeZone);
        currentPage = clampPage(currentPage);
        scrollTo(currentPage * getWidth(), 0);
        requestLayout();
        invalidate();
    }

    private void wire(final View item) {
        if (!item.hasOnClickListeners()) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(v);
                    }
                }
            });
        }
        item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return startDrag(v);
            }
        });
    }

    private int pageCount() {
        return adapter == null ? 0 : adapter.pageCount();
    }

    private int clampPage(int page) {
        return Math.max(0, Math.min(page, pageCount() - 1));
    }

    private int columns() {
        return adapter == null ? 1 : Math.max(1, adapter.columnCount());
    }

    private int rows() {
        return adapter == null ? 1 : Math.max(1, adapter.rowCount());
    }

    // ---- measuring and layout ----

    private int cellHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int columns = columns();
        int rows = rows();
        int cellWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight()) / columns);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int exactCellHeight = heightMode == MeasureSpec.EXACTLY
                ? Math.max(0, (height - getPaddingTop() - getPaddingBottom()) / rows) : 0;

        int tallest = 0;
        int widest = 0;
        for (View item : itemViews) {
            int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
                    ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.AT_MOST);
            int childHeightSpec = exactCellHeight > 0
                    ? MeasureSpec.makeMeasureSpec(exactCellHeight, MeasureSpec.AT_MOST)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            item.measure(childWidthSpec, childHeightSpec);
            tallest = Math.max(tallest, item.getMeasuredHeight());
            widest = Math.max(widest, item.getMeasuredWidth());
        }
        cellHeight = exactCellHeight > 0 ? exactCellHeight : tallest;
        int measuredWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? widest * columns + getPaddingLeft() + getPaddingRight() : width;
        int measuredHeight = resolveSize(cellHeight * rows + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);

        int zoneHeight = Math.max(cellHeight / 2, (int) (32 * getResources().getDisplayMetrics().density));
        removeZone.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.min(zoneHeight, measuredHeight), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pageWidth = r - l;
        int columns = columns();
        int capacity = columns * rows();
        int cellWidth = (pageWidth - getPaddingLeft() - getPaddingRight()) / columns;
        for (View item : itemViews) {
            int[] position = positions.get(item);
            int index = position[1];
            if (index >= capacity) {
                item.layout(0, 0, 0, 0);
                continue;
            }
            int w = item.getMeasuredWidth();
            int h = item.getMeasuredHeight();
            int left = position[0] * pageWidth + getPaddingLeft() + (index % columns) * cellWidth + (cellWidth - w) / 2;
            int top = getPaddingTop() + (index / columns) * cellHeight + (cellHeight - h) / 2;
            item.layout(left, top, left + w, top + h);
        }
        int zoneTop = adapter != null && adapter.deleteDropZoneLocation() == 1 ? 0 : (b - t) - removeZone.getMeasuredHeight();
        int zoneLeft = getScrollX();
        removeZone.layout(zoneLeft, zoneTop, zoneLeft + removeZone.getMeasuredWidth(), zoneTop + removeZone.getMeasuredHeight());
        if (scroller.isFinished() && !swiping) {
            scrollTo(currentPage * pageWidth, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    // ---- touch: page swipes ----

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastX = ev.getX();
        lastY = ev.getY();
        if (dragView == null) {
            return super.dispatchTouchEvent(ev);
        }
        // While an item is dragged the grid takes every event; the item first gets a cancel.
        if (!dragTouchTaken) {
            dragTouchTaken = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        return onDragTouch(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = !scroller.isFinished();
                if (swiping) {
                    scroller.abortAnimation();
                }
                trackVelocity(ev);
                return swiping;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                float dx = Math.abs(ev.getX() - downX);
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY) && pageCount() > 1) {
                    swiping = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                return swiping;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getX() - downX;
                if (!swiping && Math.abs(dx) > touchSlop && pageCount() > 1) {
                    swiping = true;
                }
                if (swiping) {
                    int max = Math.max(0, (pageCount() - 1) * getWidth());
                    int x = (int) (currentPage * getWidth() - dx);
                    scrollTo(Math.max(0, Math.min(max, x)), 0);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (swiping) {
                    int target = Math.round(getScrollX() / (float) Math.max(1, getWidth()));
                    if (velocityTracker != null && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        velocityTracker.computeCurrentVelocity(1000);
                        float velocity = velocityTracker.getXVelocity();
                        if (velocity > minFlingVelocity * 4) {
                            target = currentPage - 1;
                        } else if (velocity < -minFlingVelocity * 4) {
                            target = currentPage + 1;
                        }
                    }
                    snapToPage(target);
                }
                swiping = false;
                recycleVelocity();
                return true;
            }
            default:
                return true;
        }
    }

    private void snapToPage(int page) {
        currentPage = clampPage(page);
        int dx = currentPage * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION_MS);
        postInvalidateOnAnimation();
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void recycleVelocity() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    // ---- touch: dragging an item ----

    private boolean startDrag(View item) {
        if (adapter == null || !positions.containsKey(item) || swiping) {
            return false;
        }
        dragView = item;
        dragTouchTaken = false;
        dragStartX = lastX;
        dragStartY = lastY;
        item.setAlpha(0.7f);
        item.setScaleX(1.2f);
        item.setScaleY(1.2f);
        item.bringToFront();
        if (adapter.showRemoveDropZone()) {
            removeZone.setVisibility(VISIBLE);
            removeZone.bringToFront();
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        requestLayout();
        return true;
    }

    private boolean onDragTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragView.setTranslationX(ev.getX() - dragStartX);
                dragView.setTranslationY(ev.getY() - dragStartY);
                return true;
            case MotionEvent.ACTION_UP:
                drop(ev.getX(), ev.getY());
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag(currentPage);
                return true;
            default:
                return true;
        }
    }

    private void drop(float x, float y) {
        int[] position = positions.get(dragView);
        int page = position[0];
        int index = position[1];
        int width = getWidth();
        int columns = columns();
        int cellWidth = Math.max(1, (width - getPaddingLeft() - getPaddingRight()) / columns);
        int edge = cellWidth / 3;
        int targetPage = page;

        if (removeZone.getVisibility() == VISIBLE && y >= removeZone.getTop() && y < removeZone.getBottom()) {
            adapter.deleteItem(page, index);
        } else if (x < edge && page > 0) {
            adapter.moveItemToPreviousPage(page, index);
            targetPage = page - 1;
        } else if (x > width - edge && page < pageCount() - 1) {
            adapter.moveItemToNextPage(page, index);
            targetPage = page + 1;
        } else if (cellHeight > 0) {
            int column = (int) ((x - getPaddingLeft()) / cellWidth);
            int row = (int) ((y - getPaddingTop()) / cellHeight);
            if (column >= 0 && column < columns && row >= 0 && row < rows()) {
                int target = row * columns + column;
                if (target != index && target < adapter.itemCountInPage(page)) {
                    adapter.swapItems(page, index, target);
                }
            }
        }
        adapter.printLayout();
        endDrag(targetPage);
    }

    private void endDrag(int page) {
        View view = dragView;
        dragView = null;
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setAlpha(1f);
        view.setScaleX(1f);
        view.setScaleY(1f);
        removeZone.setVisibility(GONE);
        currentPage = page;
        notifyDataSetChanged();
    }
}
