/*
 * Places children in wrapping lines. onMeasure measures each visible child, picks its line and
 * stores its position in the child's LayoutParams x and y. onLayout only shifts those positions by
 * the padding, so it relies on a measure pass having run with the current children. A child's
 * spacing is added after it and below its line.
 */
package jp.lanmezo.coordisnap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit,
 * like words in a paragraph (tag chips). Each child's FlowLayout.LayoutParams give the space kept
 * to its right and below it. Children that are GONE take no place.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        // An unspecified width gives an unbounded line, so every child stays on the first line.
        final int lineWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;

        // Children are as wide as they like up to the line width; their height is free.
        final int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(lineWidth, 0), MeasureSpec.AT_MOST);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int x = 0;
        int y = 0;
        int lineHeight = 0;
        int usedWidth = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // getChildMeasureSpec subtracts the margins from the space offered, so a match_parent
            // child fills the line minus its own margins.
            child.measure(
                    getChildMeasureSpec(childWidthSpec, lp.leftMargin + lp.rightMargin, lp.width),
                    getChildMeasureSpec(childHeightSpec, lp.topMargin + lp.bottomMargin, lp.height));

            final int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            final int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // A child wider than the line still gets a line of its own.
            if (x > 0 && x + childWidth > lineWidth) {
                x = 0;
                y += lineHeight;
                lineHeight = 0;
            }

            // The stored point is the child's top-left corner inside its margins, measured from
            // the padding edge.
            lp.x = x + lp.leftMargin;
            lp.y = y + lp.topMargin;

            // Taken before the spacing is added, so trailing spacing does not widen the layout.
            usedWidth = Math.max(usedWidth, x + childWidth);
            // Spacing follows every child, the last on a line too, and can push the next child
            // onto a new line. For example, x 0 with width 100 and spacing 10 gives x 110.
            x += childWidth + lp.horizontalSpacing;
            // The line height includes verticalSpacing, so the last line's spacing also adds to
            // the total height.
            lineHeight = Math.max(lineHeight, childHeight + lp.verticalSpacing);
        }

        // resolveSize keeps the wanted size for UNSPECIFIED, caps it at the spec size for AT_MOST,
        // and uses the spec size for EXACTLY.
        final int width = resolveSize(usedWidth + paddingHorizontal, widthMeasureSpec);
        final int height = resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            final int left = getPaddingLeft() + lp.x;
            final int top = getPaddingTop() + lp.y;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's params hold x, y and the spacing. Other kinds go through
        // generateLayoutParams(ViewGroup.LayoutParams) to be converted.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(0, 0);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // From XML only the size and margins are read, and both spacings stay 0.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Wrap-content size plus the space kept to the right of the child and below its line.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        /**
         * Fixed at construction. They are set only by the int constructor or copied from another
         * FlowLayout.LayoutParams.
         */
        public final int horizontalSpacing;
        public final int verticalSpacing;

        /**
         * Position inside the padding, worked out in onMeasure.
         */
        int x;
        int y;

        public LayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.horizontalSpacing = 0;
            this.verticalSpacing = 0;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof MarginLayoutParams) {
                MarginLayoutParams margins = (MarginLayoutParams) source;
                // super(ViewGroup.LayoutParams) copies only width and height, so the margins are
                // copied here.
                setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
            }
            if (source instanceof LayoutParams) {
                this.horizontalSpacing = ((LayoutParams) source).horizontalSpacing;
                this.verticalSpacing = ((LayoutParams) source).verticalSpacing;
            } else {
                this.horizontalSpacing = 0;
                this.verticalSpacing = 0;
            }
        }
    }
}
