/*
 * Sizes an ImageView to its drawable's proportions within limits taken from the measure specs,
 * less padding. When a ratio is set and a bounding view id is given, the first ancestor with that
 * id can lower those limits to a fraction of its own size. The adjustSize flags then choose
 * between scaling both sides to fit and making one side exact from the other side's limit.
 * ImageView's own measuring then runs with the adjusted specs.
 */
package com.norsavio.alidalfiiraqi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Set from the adjustSize flags; when both are true, the drawable is scaled to fit both limits
	 * at once.
	 */
	private final boolean adjustWidthFromHeight;
	private final boolean adjustHeightFromWidth;
	private final int referenceViewId;
	/**
	 * Fractions of the reference view's size; when both stay at 1.0 the ancestor search is skipped
	 * entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {

		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of adjustSize sets width from height and bit 2 sets height from width, so
		// a value of 3 sets both.
		adjustWidthFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjustSize, 0) & 1) == 1);
		adjustHeightFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjustSize, 0) & 2) == 2);
		// View.NO_ID means no reference view, and the ancestor search is skipped.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_boundingView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_horizontalRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_verticalRatio, 1.0f);
		// Every attribute is read before recycling, since the array may not be used afterwards.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int padHoriz = getPaddingLeft() + getPaddingRight();
		final int padVert = getPaddingTop() + getPaddingBottom();
		// Spec sizes minus padding give the room for the drawable itself; padding is added back
		// when the exact specs are built.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padHoriz;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - padVert;
		if ((referenceViewId != View.NO_ID) && (widthRatio != 1.0 || heightRatio != 1.0)) {

			// Walks up the ancestors until one has the reference id; only the first match is used.
			// The window root's parent is no view, and the walk ends there.
			View parentView = getParent() instanceof View ? (View)getParent() : null;
			while (parentView != null) {
				if (parentView.getId() == referenceViewId) {
					double maxParentWidth;
					double maxParentHeight;
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's last measured width is used instead.
						// Example: measured width 1000, widthRatio 0.5 and padHoriz 20 give a cap
						// of 480.
						if (lp.width > 0) {
							maxParentWidth = lp.width * widthRatio - padHoriz;
						} else {
							maxParentWidth = parentView.getMeasuredWidth() * widthRatio - padHoriz;
						}
						if (lp.height > 0) {
							maxParentHeight = lp.height * heightRatio - padVert;
						} else {
							maxParentHeight = parentView.getMeasuredHeight() * heightRatio - padVert;
						}
						// Caps only ever lower the limits, and only when positive, so an ancestor
						// not yet measured leaves them as they are.
						if (maxParentHeight > 0) {
							if (maxHeight > maxParentHeight) {
								maxHeight = maxParentHeight;
							}
						}
						if (maxParentWidth > 0) {
							if (maxWidth > maxParentWidth) {
								maxWidth = maxParentWidth;
							}
						}
					}
					break;
				}
				parentView = parentView.getParent() instanceof View ? (View)parentView.getParent() : null;
			}
		}
		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustWidthFromHeight && adjustHeightFromWidth) {
				double drawableIntrinsicWidth = drawable.getIntrinsicWidth();
				double drawableIntrinsicHeight = drawable.getIntrinsicHeight();
				// A drawable with no intrinsic size reports -1 and falls back to default
				// measuring.
				if (drawableIntrinsicWidth > 0 && drawableIntrinsicHeight > 0) {
					// The smaller scale fits both limits. Example: a 400x200 drawable with limits
					// 300x300 gives scales 0.75 and 1.5; 0.75 yields 300x150 plus padding, rounded
					// by adding 0.5 before the cast.
					double ratio = java.lang.Math.min(java.lang.Math.abs(maxWidth / drawableIntrinsicWidth), java.lang.Math.abs(maxHeight / drawableIntrinsicHeight));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(drawableIntrinsicWidth * ratio + 0.5) + padHoriz, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(drawableIntrinsicHeight * ratio + 0.5) + padVert, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidthFromHeight) {
				double drawableIntrinsicWidth = drawable.getIntrinsicWidth();
				if (drawableIntrinsicWidth > 0) {
					double drawableIntrinsicHeight = drawable.getIntrinsicHeight();
					// Keeps the width spec and makes the height exact from the width limit and the
					// drawable's proportion: a 200x100 drawable with maxWidth 300 gets height 150
					// plus padVert.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(drawableIntrinsicHeight * maxWidth / drawableIntrinsicWidth + 0.5) + padVert, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeightFromWidth) {
				double drawableIntrinsicHeight = drawable.getIntrinsicHeight();
				if (drawableIntrinsicHeight > 0) {
					double drawableIntrinsicWidth = drawable.getIntrinsicWidth();
					// Mirror case: the width becomes exact from the height limit, while the height
					// spec passes through unchanged.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(drawableIntrinsicWidth * maxHeight / drawableIntrinsicHeight + 0.5) + padHoriz, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
