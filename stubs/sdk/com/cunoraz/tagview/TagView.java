// Stand-in for com.cunoraz.tagview's TagView (not served by any registry here): shows tags as rounded chips that wrap onto new lines, each deletable one with a delete mark.
package com.cunoraz.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tags are laid out left to right and wrap when a line is full. Tapping the delete mark of a
 * deletable tag calls the OnTagDeleteListener; the tag stays until remove() takes it away.
 */
public class TagView extends ViewGroup {

    private static final float TEXT_SIZE_SP = 14f;
    private static final float SPACING_DP = 6f;
    private static final float PADDING_H_DP = 10f;
    private static final float PADDING_V_DP = 5f;

    private final List<Tag> tags = new ArrayList<>();
    private OnTagDeleteListener deleteListener;

    public TagView(Context context) {
        super(context);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addTag(Tag tag) {
        tags.add(tag);
        addView(chip(tag));
    }

    /** Removes the tag at position; an index out of range does nothing. */
    public void remove(int position) {
        if (position < 0 || position >= tags.size()) {
            return;
        }
        tags.remove(position);
        removeViewAt(position);
    }

    /** The tags in the order shown. */
    public List<Tag> getTags() {
        return Collections.unmodifiableList(tags);
    }

    public void setOnTagDeleteListener(OnTagDeleteListener listener) {
        this.deleteListener = listener;
    }

    private View chip(final Tag tag) {
        LinearLayout chip = new LinearLayout(getContext());
        chip.setOrientation(LinearLayout.HORIZONTAL);
        chip.setGravity(Gravity.CENTER_VERTICAL);
        int ph = dp(PADDING_H_DP);
        int pv = dp(PADDING_V_DP);
        chip.setPadding(ph, pv, ph, pv);

        float radius = dp(tag.radius);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, rounded(tag.layoutColorPress, radius));
        background.addState(new int[]{}, rounded(tag.layoutColor, radius));
        chip.setBackground(background);
        chip.setClickable(true);

        TextView text = new TextView(getContext());
        text.setText(tag.text);
        text.setTextColor(tag.tagTextColor);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        text.setSingleLine(true);
        chip.addView(text);

        if (tag.isDeletable) {
            TextView delete = new TextView(getContext());
            delete.setText("\u00d7");
            delete.setContentDescription("Delete " + tag.text);
            delete.setTextColor(tag.tagTextColor);
            delete.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
            delete.setPadding(dp(SPACING_DP), 0, 0, 0);
            delete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = tags.indexOf(tag);
                    if (deleteListener != null && position >= 0) {
                        deleteListener.onTagDeleted(TagView.this, tag, position);
                    }
                }
            });
            chip.addView(delete);
        }
        return chip;
    }

    private static GradientDrawable rounded(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int spacing = dp(SPACING_DP);
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), widthMode == MeasureSpec.UNSPECIFIED
                    ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            x += w + spacing;
            widest = Math.max(widest, x - spacing);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        int contentHeight = y + lineHeight;
        int width = resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int spacing = dp(SPACING_DP);
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += lineHeight + spacing;
                lineHeight = 0;
            }
            int left = getPaddingLeft() + x;
            int top = getPaddingTop() + y;
            child.layout(left, top, left + w, top + h);
            x += w + spacing;
            lineHeight = Math.max(lineHeight, h);
        }
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
