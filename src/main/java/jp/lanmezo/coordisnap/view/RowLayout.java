package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row of children from left to right that never wraps: the children that do not fit in the
 * width entirely are left out (laid out with no size), so a long row of icons shows only as many
 * as there is room for. Child margins are honoured; GONE children take no place.
 */
public class RowLayout extends ViewGroup {

    /**
     * How many of the children, counted from the first, fit in the row at the last measure.
     */
    private int fittingChildCount;

    public RowLayout(Context context) {
        super(context);
    }

    public RowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        final int paddingVertical = getPaddingTop() + getPaddingBottom();
        final int available = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;

        int x = 0;
        int rowHeight = 0;
        boolean full = false;
        fittingChildCount = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (!full) {
                fittingChildCount = i + 1;
            }
            if (child.getVisibility() == GONE || full) {
                continue;
            }
            final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            measureChildWithMargins(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0,
                    heightMeasureSpec, 0);
            final int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            if (x + childWidth > available) {
                // This child and all after it stay out of the row.
                full = true;
                fittingChildCount = i;
                continue;
            }
            x += childWidth;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }

        setMeasuredDimension(resolveSize(x + paddingHorizontal, widthMeasureSpec),
                resolveSize(rowHeight + paddingVertical, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        final int top = getPaddingTop();
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (i >= fittingChildCount) {
                child.layout(0, 0, 0, 0);
                continue;
            }
            final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            final int left = x + lp.leftMargin;
            final int childTop = top + lp.topMargin;
            child.layout(left, childTop, left + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            x = left + child.getMeasuredWidth() + lp.rightMargin;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected MarginLayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public MarginLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected MarginLayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new MarginLayoutParams((MarginLayoutParams) p);
        }
        return new MarginLayoutParams(p);
    }
}
