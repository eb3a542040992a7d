package com.mivorio.dev872461.app1019693;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio, optionally capped by a fraction of
 * a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean heightFollowsWidth;
    private final boolean widthFollowsHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // adjustMode is a bit set: bit 1 makes height follow width, bit 2 makes width follow
        // height. A value of 3 sets both, which fits the image inside both axes.
        boolean preserveMainAxis = (a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 1) == 1;
        boolean fillCounterAxis = (a.getInt(R.styleable.AspectRatioImageView_adjustMode, 0) & 2) == 2;

		heightFollowsWidth = preserveMainAxis;
		widthFollowsHeight = fillCounterAxis;
        // NO_ID disables the ancestor cap.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();

        // Padding is taken out here and added back when the exact specs are built.
        double availableWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - hPadding);
        double availableHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - vPadding);
        
        double widthCap = 0;
        double heightCap = 0;

        // The cap only applies when at least one ratio is not 1.0. Only the nearest ancestor with
        // the id is used, and if none matches nothing is capped.
        if (this.parentViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            for (View iteratorParent = (View) getParent(); iteratorParent != null;
                    iteratorParent = iteratorParent.getParent() instanceof View ? (View) iteratorParent.getParent() : null) {

                if (iteratorParent.getId() == this.parentViewId) {
                    ViewGroup.LayoutParams constraints = iteratorParent.getLayoutParams();
                    if (constraints != null) {
                        // Only a positive layout size is fixed, because MATCH_PARENT and
                        // WRAP_CONTENT are negative. Example: width 400, ratio 0.5, padding 20
                        // gives a cap of 180.
                        if (constraints.width > 0) {
                            widthCap = constraints.width;
                        	widthCap *= this.widthRatio;
                        	widthCap -= hPadding;
                        } else {
                            // no fixed width, reference the parent's measured width
                            widthCap = iteratorParent.getMeasuredWidth();
                        	widthCap *= this.widthRatio;
                        	widthCap -= hPadding;
                        }

                        if (constraints.height > 0) {
                            heightCap = constraints.height;
                        	heightCap *= this.heightRatio;
                        	heightCap -= vPadding;
                        } else {
                            // no fixed height, reference the parent's measured height
                            heightCap = iteratorParent.getMeasuredHeight();
                        	heightCap *= this.heightRatio;
                        	heightCap -= vPadding;
                        }

                        // See if either parent dimension is smaller than our actual container's measured dimensions
                        // that we're trying to constrain. If one dimension is smaller, uses it as a target
                        if (widthCap > 0.0 && availableWidth > widthCap) {
                            availableWidth = widthCap;
                        }
                        if (heightCap > 0.0 && availableHeight > heightCap) {
                            availableHeight = heightCap;
                        }
                    }
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        
        if (drawable != null) {        	
            if (this.heightFollowsWidth && this.widthFollowsHeight) {
            	
            	// try to fill both axes while maintaining aspect ratio
            	
                double drawableWidth = (double) drawable.getIntrinsicWidth();
            	double drawableHeight = (double) drawable.getIntrinsicHeight();
                               

                // A missing intrinsic size (0 or negative) falls back to the default measure.
                if (drawableWidth > 0.0 && drawableHeight > 0.0) {
                	
                	// how much do we need to scale to fill the bounds on each axis?
                	
                	double horizontalRatio = Math.abs(availableWidth / drawableWidth);
                	// Math.abs keeps the scale positive when padding is larger than the spec size.
                	double verticalRatio = Math.abs(availableHeight / drawableHeight);
                	
                	// choose the smallest ratio so the image doesn't get clipped

                	double intermediateRatio = Math.min(horizontalRatio, verticalRatio);
                	
                	// rescale the image by ratio
                	
                	drawableWidth *= intermediateRatio;
                	drawableHeight *= intermediateRatio;
                	
                    // Example: a 200x100 drawable in 300x300 gives ratios 1.5 and 3. The smaller
                    // one yields 300x150, plus padding. Adding 0.5 rounds to the nearest pixel.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (drawableWidth + 0.5) + hPadding, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (drawableHeight + 0.5) + vPadding, MeasureSpec.EXACTLY);

                    // use the super class onMeasure, otherwise we'll recurse forever
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // either we haven't loaded the drawable yet, or the drawable is empty
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.heightFollowsWidth) {  
	            	
	            // Preserve the width, and adjust the height to preserve aspect ratio
            	            	
            	double drawableWidth = (double) drawable.getIntrinsicWidth();
               
                if (drawableWidth > 0.0) {
                    double drawableHeight = (double) drawable.getIntrinsicHeight();
                    // Example: a 200x100 drawable with 300 available width gives a height of 150.
                    // The width spec passes through unchanged, so the cap only affects the
                    // computed height.
                    double ratio = (drawableHeight * availableWidth) / drawableWidth;
                    
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (ratio + 0.5) + vPadding, MeasureSpec.EXACTLY);

                    // use the super class onMeasure, otherwise we'll recurse forever
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // either we haven't loaded the drawable yet, or the drawable is empty
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }            	
            } else if(this.widthFollowsHeight) {
            	
            	// Preserve the height, and adjust the width to preserve aspect ratio
            	
            	double drawableHeight = (double) drawable.getIntrinsicHeight();
            	
            	if(drawableHeight > 0.0 ) {
            		double drawableWidth = (double) drawable.getIntrinsicWidth();
            		// The height spec passes through unchanged; only the width is derived.
            		double ratio = (drawableWidth * availableHeight) / drawableHeight;
            		
            		widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (ratio + 0.5) + hPadding, MeasureSpec.EXACTLY);
            	
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
            	else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
            } else {
                // nothing to do
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Can't do much in this case
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
