package com.caltavik.kalimosodo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * <p>
 * An ImageView which measures itself in order to preserve the aspect ratio of the
 * drawable image. The width and/or height ratio flags select which dimension follows the
 * drawable's aspect ratio, and the width and height scale factors restrict the image
 * dimensions to a given width and/or height percentage of the parent view with the
 * configured scale parent id.
 * </p>
 */
public class AspectRatioImageView extends ImageView {

    /** Flags whether to use the drawable intrinsic width ratio. */
    private final boolean useWidthRatio;
    /** The drawable width ratio. */
    private final double widthRatio;
    /** Flags whether to use the drawable intrinsic height ratio. */
    private final boolean useHeightRatio;
    /** The drawable height ratio. */
    private final double heightRatio;
    /** The parent view id the width/height is multiplied with. */
    private final int ratioParentId;

    /**
     * Creates an AspectRatioImageView.
     *
     * @param context The context
     * @param attrs An AttributeSet
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates an AspectRatioImageView.
     *
     * @param context the context
     * @param attrs the attribute set
     * @param defStyle the default style
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The AspectRatioImageView_* indices below are positions in R.styleable.AspectRatioImageView, not
        // attribute ids. The TypedArray must be recycled once all values are read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // ratio flags: bit 0 width, bit 1 height
        useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_arFlags, 0) & 1) == 1;
        // Flag value 1 selects the width ratio, 2 the height ratio, and 3 both. With neither flag
        // set, measuring falls through to the plain ImageView.
        useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_arFlags, 0) & 2) == 2;
        // View.NO_ID means no scale parent, and then the ancestor walk below is skipped.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_arParentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_arWidthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_arHeightRatio, 1);
        a.recycle();
    }

    /**
     * Scales image according to aspect ratio and the configured ratio flags,
     * scale parent id and width and height ratios.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // horizontal and vertical padding
        int widthPadding, heightPadding;

        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpec = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpec = MeasureSpec.getSize(heightMeasureSpec);

        widthPadding = getPaddingLeft() + getPaddingRight();
        heightPadding = getPaddingTop() + getPaddingBottom();

        // parent dimensions
        double widthParentDim = widthSpec - widthPadding;
        // This is the content space offered by the parent. It can be negative when the padding
        // exceeds the spec size.
        double heightParentDim = heightSpec - heightPadding;

        // The ancestor walk only runs when a scale parent is set and at least one ratio differs
        // from 1.
        if (ratioParentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // the topmost parent is not a view, so the walk stops there
            ViewParent viewParent = getParent();
            View parent = viewParent instanceof View ? (View) viewParent : null;
            while (parent != null) {
                if (parent.getId() == ratioParentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout width (> 0) is used as is. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so they fall back to the measured width, which may still
                        // be 0 before the parent's first measure. Example: a 400px parent,
                        // widthRatio 0.5 and padding 20 give 180.
                        double scaledWidth = layoutParams.width > 0 ?
                                layoutParams.width * widthRatio - widthPadding:
                                parent.getMeasuredWidth() * widthRatio - widthPadding;
                        double scaledHeight = layoutParams.height > 0 ?
                                layoutParams.height * heightRatio - heightPadding:
                                parent.getMeasuredHeight() * heightRatio - heightPadding;
                        // Limits only shrink the offered space and never enlarge it. A
                        // non-positive limit is ignored.
                        if (scaledWidth > 0 && widthParentDim > scaledWidth) {
                            widthParentDim = scaledWidth;
                        }
                        if (scaledHeight > 0 && heightParentDim > scaledHeight) {
                            heightParentDim = scaledHeight;
                        }
                    }
                    // The walk stops at the first ancestor with the id, even when it has no layout
                    // params.
                    break;
                }
                viewParent = parent.getParent();
                parent = viewParent instanceof View ? (View) viewParent : null;
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (useWidthRatio && useHeightRatio) {
                // aspect ratio as doubles from drawable intrinsic dimensions
                final double drawableWidth = drawable.getIntrinsicWidth();
                final double drawableHeight = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they get the normal ImageView
                // measure.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // scale factor that can be applied both for width and height to restrict dimensions and keep aspect ratio
                    final double minScale = Math.min(Math.abs(widthParentDim / drawableWidth), Math.abs(heightParentDim / drawableHeight));
                    // Adding 0.5 before the cast rounds to the nearest pixel. Padding is added
                    // back because an EXACTLY spec covers the whole view.
                    final int width = (int) (drawableWidth * minScale + 0.5) + widthPadding;
                    final int height = (int) (drawableHeight * minScale + 0.5) + heightPadding;

                    // force width and height
                    int widthMeasureSpec2 = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    int heightMeasureSpec2 = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec2, heightMeasureSpec2);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useWidthRatio) {
                final double drawableWidth = drawable.getIntrinsicWidth();

                if (drawableWidth > 0) {
                    final double drawableHeight = drawable.getIntrinsicHeight();
                    // force height
                    final int heightAdjusted = (int) (0.5 + widthParentDim * drawableHeight / drawableWidth) + heightPadding;
                    int heightMeasureSpec2 =
                            MeasureSpec.makeMeasureSpec(heightAdjusted, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec2);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useHeightRatio) {
                final double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    final double drawableWidth = drawable.getIntrinsicWidth();
                    // force width
                    final int widthAdjusted = (int) (0.5 + heightParentDim * drawableWidth / drawableHeight) + widthPadding;
                    int widthMeasureSpec2 =
                            MeasureSpec.makeMeasureSpec(widthAdjusted, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec2, heightMeasureSpec);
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
