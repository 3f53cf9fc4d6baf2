/*
 * Measures an ImageView so its box follows the drawable's intrinsic aspect ratio. The constructor
 * reads flag bits, an optional ancestor id and two scale factors from styled attributes. onMeasure
 * takes the space left after padding, may shrink it to a fraction of that ancestor's size, then
 * derives one or both dimensions from the drawable and passes EXACTLY specs to the base
 * measurement. With no drawable, or a non-positive intrinsic size on the axis used, the base
 * measurement runs unchanged.
 */
package com.mivorio.dev662530.app754365;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself to keep the drawable's aspect ratio, optionally limiting the
 * available space to a fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean useHeightRatio;
	private final boolean useWidthRatio;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// Indices follow the styleable array: 0 holds the flag bits, 1 the height factor, 2 the
		// ancestor id and 3 the width factor. An id of -1 turns the ancestor limit off.
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleables.AspectRatioImageView, defStyle, 0);
		// Bit 1 lets the width drive the result and bit 2 the height, so a value of 3 sets both.
		useWidthRatio = (a.getInt(0, 0) & 1) == 1;
		useHeightRatio = (a.getInt(0, 0) & 2) == 2;
		parentId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();

		double size1 = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double size2 = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// See if we should inherit sizes from the parent for the width or height
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// Walks up the parent chain and stops at the first view whose id matches. The walk is
			// skipped entirely when both factors are 1.0.
			View v = (View)getParent();
			while (v != null)
			{
				if (v.getId() == parentId)
				{
					double pw = -1;
					double ph = -1;
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null)
					{
						// A positive layout size (a fixed dimension) is used before the last
						// measured size. For example, a 600 px ancestor with factor 0.5 and 20 px
						// padding gives 280.
						pw = (lp.width > 0) ? lp.width * widthRatio - paddingWidth : v.getMeasuredWidth() * widthRatio - paddingWidth;
						ph = (lp.height > 0) ? lp.height * heightRatio - paddingHeight : v.getMeasuredHeight() * heightRatio - paddingHeight;
					}

					// The limit can only shrink the available size; a non-positive result leaves
					// it as it was.
					if (ph > 0 && size2 > ph)
						size2 = ph;
					if (pw > 0 && size1 > pw)
						size1 = pw;
					break;
				}
				v = (View)v.getParent();
			}
		}
		
		final Drawable drawable = getDrawable();
		if (drawable == null) // If there's no drawable, just do the default implementation.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else
		{
			if (useWidthRatio && useHeightRatio)
			{
				double dw = drawable.getIntrinsicWidth();
				double dh = drawable.getIntrinsicHeight();
				if (dw <= 0 || dh <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else
				{
					// The smaller scale makes the image fit both axes. For 300x400 available and a
					// 100x50 drawable, min(3, 8) = 3 gives 300x150 before padding, and +0.5 then
					// the cast rounds to nearest.
					double scale = Math.min(Math.abs(size1 / dw), Math.abs(size2 / dh));
					size1 = (int)((scale * dw) + 0.5) + paddingWidth;
					size2 = (int)((scale * dh) + 0.5) + paddingHeight;
					int width = MeasureSpec.makeMeasureSpec((int)size1, MeasureSpec.EXACTLY);
					int height = MeasureSpec.makeMeasureSpec((int)size2, MeasureSpec.EXACTLY);
					super.onMeasure(width, height);
				}
			}
			else
			{
				if (useWidthRatio)
				{
					double dw = drawable.getIntrinsicWidth();
					if (dw <= 0)
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					else
					{
						double dh = drawable.getIntrinsicHeight();
						// Height follows width: 300 px and a 200x100 drawable give 150 px plus
						// vertical padding.
						size2 = (int)((size1 * dh / dw) + 0.5) + paddingHeight;
						int height = MeasureSpec.makeMeasureSpec((int)size2, MeasureSpec.EXACTLY);
						super.onMeasure(widthMeasureSpec, height);
					}
				}
				else if (useHeightRatio)
				{
					double dh = drawable.getIntrinsicHeight();
					if (dh <= 0)
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					else
					{
						double dw = drawable.getIntrinsicWidth();
						size1 = (int)((dw * size2 / dh) + 0.5) + paddingWidth;
						int width = MeasureSpec.makeMeasureSpec((int)size1, MeasureSpec.EXACTLY);
						super.onMeasure(width, heightMeasureSpec);
					}
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
