/*
 * Draws dividers between RecyclerView items whose view holders allow it, with extra padding at the
 * list's ends. The constructor loads the theme's listDivider drawable, checks the orientation and
 * reads the padding dimension. getItemOffsets reserves the divider and padding gap in front of
 * each item, and onDraw paints the divider at the edge of that gap, right against the child. Both
 * methods ask shouldDecorate, so space and painting match.
 */
package com.mivorio.dev662530.app754365;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;

    private boolean hasHeader;
    private int padding;
    private int edgeOffset;
    /**
     * Used for holders that don't implement Selectable; it stays false as declared, so such rows
     * get no divider.
     */
    private boolean selectedByDefault;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attr, int orientation) {
        final TypedArray typedArray = context.obtainStyledAttributes(attr, new int[]{android.R.attr.listDivider});

        divider = typedArray.getDrawable(0);
        typedArray.recycle();

        // Only the two LinearLayoutManager orientations are accepted; anything else throws after
        // the drawable has been read.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
        hasHeader = true;

        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The edge gap starts equal to the padding.
        edgeOffset = padding;
    }

    private boolean shouldDecorate(View child, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        // A Selectable holder decides for itself whether it gets a divider.
        if (holder instanceof Selectable) {
            return ((Selectable) holder).isSelectable();
        }
        return selectedByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int childCount = parent.getAdapter().getItemCount();

        int offsetStart = 0;
        int offsetEnd = 0;
        // With a header, the first real item is position 1 and gets the leading edge gap. Because
        // of the else-if, a single item that is both first and last (2 items with a header) gets
        // only the start gap.
        if (position == (hasHeader ? 1 : 0)) {
            offsetStart = edgeOffset;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            offsetEnd = edgeOffset;
        }

        // Position 0 never gets a divider. Traced: vertical, padding 16, edgeOffset 16, divider
        // 1px, position 1 selectable gives a top offset of 16 + 16 + 1 = 33.
        if (position > 0 && shouldDecorate(view, parent)) {
            offsetStart += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, offsetStart + divider.getIntrinsicHeight(), 0, offsetEnd);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(offsetStart + divider.getIntrinsicWidth(), 0, offsetEnd, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, offsetStart, 0, offsetEnd);
            } else {
                outRect.set(offsetStart, 0, offsetEnd, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // Starts at 1, so the first child on screen gets no divider, whatever its adapter
            // position.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDecorate(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider's bottom is the child's top minus its top margin plus the
                    // rounded translation, so it follows animations; with top 100, margin 0 and
                    // translationY 2.4, (int)(2.9) = 2 gives bottom 102.
                    int bottom = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    int top = bottom - dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDecorate(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Same placement for horizontal lists, using the left edge and translationX.
                    int right = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    int left = right - dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by view holders that need to choose for themselves whether a divider goes before
     * them.
     */
    public interface Selectable {
        boolean isSelectable();
    }

}
