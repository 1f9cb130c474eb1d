/*
 * An ImageView that sizes itself from its drawable's aspect ratio when measured. Depending on the
 * match bits, the height follows the width, the width follows the height, or both scale so the
 * drawable fits the available box. The available box is the measure spec size minus padding. It
 * can be further capped by a fraction of the size of an ancestor found by id. All attributes are
 * read once in the constructor and stay fixed for the life of the view.
 */
package com.cynelor.laguslamband;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean matchWidth, matchHeight;
    /**
     * Fractions of the ancestor's size, defaulting to 1. The ancestor cap only runs when an
     * ancestor id is set and at least one ratio differs from 1.
     */
    private final double widthRatio, heightRatio;
	private final int parentViewId;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The match attribute is a bit set. Bit 1 makes the height follow the width, bit 2 makes
		// the width follow the height, and both together fit the drawable inside the available box.
		matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_match, 0) & 1) == 1);
		matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_match, 0) & 2) == 2);
        // View.NO_ID means no ancestor cap, and the search below is then skipped.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// The TypedArray must be recycled only after every attribute has been copied into the
		// final fields.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int paddingWidth = getPaddingLeft()+getPaddingRight();
		int paddingHeight = getPaddingTop()+getPaddingBottom();
		
		// The spec size is taken whatever the mode. When padding exceeds it, the value goes
		// negative, which is why the fit branch takes absolute values.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Limit the available size by a fraction of the size of the ancestor with the configured id
        if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {

            View parentView;
            // The window's root has a parent that is not a View, where the search ends.
            parentView = getParent() instanceof View ? (View)getParent() : null;
            while(parentView != null) {
                if (parentView.getId() == parentViewId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        int parentWidth;
                        // A positive layout width is an explicit pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the ancestor's last
                        // measured width.
                        if (params.width > 0) {
                            parentWidth = params.width;
                        } else {
                            parentWidth = parentView.getMeasuredWidth();
                        }
                        double parentMaxWidth = parentWidth*widthRatio - paddingWidth;
                        double parentMaxHeight;
                        if (params.height > 0) {
                            parentMaxHeight = params.height*heightRatio - paddingHeight;
                        } else {
                            parentMaxHeight = parentView.getMeasuredHeight()*heightRatio - paddingHeight;
                        }
                        // The cap can only shrink the box and is ignored when it is not positive.
                        // For example, an ancestor 400 wide with widthRatio 0.5 and padding 20
                        // gives 180; a spec of 300 gives 280 after padding, which is then lowered
                        // to 180.
                        if (parentMaxWidth > 0d && maxWidth > parentMaxWidth) {
                            maxWidth = parentMaxWidth;
                        }
                        if (parentMaxHeight > 0d && maxHeight > parentMaxHeight) {
                            maxHeight = parentMaxHeight;
                        }
                    }
                    // The search stops at the first ancestor with the id, even when it has no
                    // layout params.
                    break;
                } else {
                    parentView = parentView.getParent() instanceof View ? (View)parentView.getParent() : null;
                }
            }
        }
		
		Drawable d = getDrawable();
		
		if (d != null) {
			if (matchWidth && matchHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				// A drawable without an intrinsic size reports a non-positive value, which falls
				// back to the default measuring. Example: intrinsic 200x100 in a 300x300 box gives
				// scales 1.5 and 3; the smaller one wins, so the view becomes 300x150 plus
				// padding. Adding 0.5 before the cast rounds to the nearest pixel.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double widthScale = Math.abs(maxWidth/intrinsicWidth);
					double heightScale = Math.abs(maxHeight/intrinsicHeight);
					double scale = Math.min(widthScale, heightScale);
					widthSize = paddingWidth+(int)((scale*intrinsicWidth)+0.5);
					heightSize = paddingHeight+(int)((scale*intrinsicHeight)+0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if  (intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();
					// The width spec is passed through unchanged and only the height is forced.
					// For example, maxWidth 300 with an intrinsic size of 200x100 gives a height
					// of 150 plus the vertical padding.
					heightSize = paddingHeight+(int)(0.5+maxWidth*intrinsicHeight/intrinsicWidth);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if  (intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					// Mirror of the width case: maxHeight 150 with an intrinsic size of 200x100
					// gives a width of 300 plus the horizontal padding.
					widthSize = paddingWidth+(int)(0.5+maxHeight*intrinsicWidth/intrinsicHeight);
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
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
