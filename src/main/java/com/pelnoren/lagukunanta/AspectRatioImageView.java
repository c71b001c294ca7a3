/*
 * Sizes an image view so its drawable keeps its intrinsic proportions inside the space it is
 * offered. The constructor reads the styled attributes once into final fields: which dimensions
 * follow the drawable's aspect ratio, and optional width and height fractions of one ancestor's
 * size. onMeasure first narrows the available content size by those fractions. It then scales both
 * dimensions to fit, derives height from width, or derives width from height, and passes exact
 * specs to the ImageView measurement. With no drawable, a non-positive intrinsic size or no ratio
 * flag, it measures as a plain ImageView.
 */
package com.pelnoren.lagukunanta;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that uses the ratio of its width and height to determine its optimal
 * measurements.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * When set without useHeightRatio, the height is derived from the available width.
     */
    private final boolean useWidthRatio;

    /**
     * When set without useWidthRatio, the width is derived from the available height.
     */
    private final boolean useHeightRatio;

    /**
     * Fraction of the ancestor's width the view may fill, including padding; defaults to 1.0.
     */
    private final double widthRatio;

    private final double heightRatio;

    /**
     * Id of the ancestor whose size widthRatio and heightRatio are applied to.
     */
    private final int ratioParentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        // Uses a default style attribute of 0.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectRatioEnabled is a bit set: bit 1 enables the width ratio and bit 2 the height ratio; 3
        // sets both, 0 neither.
        useWidthRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioEnabled, 0) & 1) == 1;
        useHeightRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioEnabled, 0) & 2) == 2;
        // View.NO_ID means no ancestor restriction; onMeasure tests for it.
        ratioParentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every value has been copied into fields, so the array can go back to the pool.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        // Available sizes exclude padding, which is added back to the final sizes.
        double availableWidth = widthSize - hPadding;
        double availableHeight = heightSize - vPadding;

        // The ancestor walk runs only when an id is set and at least one ratio differs from 1.0.
        if ((ratioParentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // Limit the available size to the given ratios of the size of the ancestor view
            // whose id is ratioParentId.
            ViewParent parent = getParent();
            // Only the nearest ancestor with the matching id is used; the loop stops at the root
            // if none matches.
            while (parent != null) {
                View parentView = (View) parent;
                if (parentView.getId() == ratioParentId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        double viewWidth;
                        // A positive layout width is a fixed size; match_parent and wrap_content
                        // are negative and fall back to the ancestor's last measured width.
                        if (lp.width > 0) {
                            viewWidth = lp.width;
                        } else {
                            viewWidth = parentView.getMeasuredWidth();
                        }
                        double viewHeight;
                        if (lp.height > 0) {
                            viewHeight = lp.height;
                        } else {
                            viewHeight = parentView.getMeasuredHeight();
                        }

                        final double restrictedAvailableWidth = (viewWidth * widthRatio) - hPadding;
                        final double restrictedAvailableHeight = (viewHeight * heightRatio) - vPadding;

                        // The limit only shrinks the space and is ignored when non-positive:
                        // ancestor width 400, widthRatio 0.5 and padding 20 give 180, so an
                        // available 280 becomes 180.
                        if ((restrictedAvailableWidth > 0) && (availableWidth > restrictedAvailableWidth)) {
                            availableWidth = restrictedAvailableWidth;
                        }
                        if ((restrictedAvailableHeight > 0) && (availableHeight > restrictedAvailableHeight)) {
                            availableHeight = restrictedAvailableHeight;
                        }
                    }
                    break;
                }
                parent = parentView.getParent();
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (useWidthRatio && useHeightRatio) {
            double intrinsicWidth = drawable.getIntrinsicWidth();
            double intrinsicHeight = drawable.getIntrinsicHeight();
            if ((intrinsicWidth <= 0) || (intrinsicHeight <= 0)) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Math.abs turns a negative available size, from padding larger than the spec size,
            // into a positive scale.
            final double widthScale = Math.abs(availableWidth / intrinsicWidth);
            final double heightScale = Math.abs(availableHeight / intrinsicHeight);
            // The smaller scale keeps both sides inside the space: 300 by 300 available and a 200
            // by 100 drawable give scales 1.5 and 3, so 300 by 150.
            final double scale = Math.min(widthScale, heightScale);
            intrinsicWidth *= scale;
            intrinsicHeight *= scale;

            // Adding 0.5 before the int cast rounds to the nearest pixel.
            final int finalWidth = (int) (intrinsicWidth + 0.5) + hPadding;
            final int finalHeight = (int) (intrinsicHeight + 0.5) + vPadding;
            final int finalWidthSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
            final int finalHeightSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);

            super.onMeasure(finalWidthSpec, finalHeightSpec);
        } else if (useWidthRatio) {
            final double intrinsicWidth = drawable.getIntrinsicWidth();
            if (intrinsicWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // The width spec is kept as given: available width 300 and a 200 by 100 drawable give
            // 300 * 100 / 200 + 0.5, so height 150 plus padding.
            final int finalHeight = (int) (availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth + 0.5) + vPadding;
            final int finalHeightSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, finalHeightSpec);
        } else if (useHeightRatio) {
            final double intrinsicHeight = drawable.getIntrinsicHeight();
            if (intrinsicHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // Mirrors the width case with the axes swapped, keeping the given height spec.
            final int finalWidth = (int) (availableHeight * drawable.getIntrinsicWidth() / intrinsicHeight + 0.5) + hPadding;
            final int finalWidthSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);
            super.onMeasure(finalWidthSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
