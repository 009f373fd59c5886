package constraint.measure;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import constraint.measure.e_2;
import constraint.measure.t_2;

public final class ConstraintMeasurer {
    public final ConstraintLayout container;
    public final ConstraintLayout layout;
    public int paddingX;
    public int paddingY;
    public int parentHeightSpec;
    public int parentWidthSpec;
    public int heightUsed;
    public int widthUsed;

    public ConstraintMeasurer(ConstraintLayout constraintLayout, ConstraintLayout constraintLayout2) {
        this.layout = constraintLayout;
        this.container = constraintLayout2;
    }

    /**
     * Returns true when the specs are identical, or when the new spec is EXACTLY (1073741824), the
     * old one was AT_MOST (Integer.MIN_VALUE) or UNSPECIFIED (0), and the exact size equals the
     * widget's current size. In those cases the earlier measurement already produced this size.
     */
    public static boolean matchesMeasureSpec(int lastSpec, int spec, int size) {
        if (lastSpec == spec) {
            return true;
        }
        int mode = View.MeasureSpec.getMode(lastSpec);
        View.MeasureSpec.getSize(lastSpec);
        int mode2 = View.MeasureSpec.getMode(spec);
        int size2 = View.MeasureSpec.getSize(spec);
        return mode2 == 1073741824 && (mode == Integer.MIN_VALUE || mode == 0) && size == size2;
    }

    public final void measureWidget(t.d_2 constraintWidget, u.b_2 measureResult) {
        if (constraintWidget == null) {
            return;
        }
        t.c_2 rightAnchor = constraintWidget.J;
        t.c_2 leftAnchor = constraintWidget.H;
        // Gone widgets take no space.
        if (constraintWidget.f0 == 8) {
            measureResult.e = 0;
            measureResult.f = 0;
            measureResult.g = 0;
            return;
        }
        if (constraintWidget.S == null) {
            return;
        }
        int horizontalBehaviour = measureResult.a;
        int verticalBehaviour = measureResult.b;
        int horizontalDimension = measureResult.c;
        int verticalDimension = measureResult.d;
        int verticalPadding = this.paddingX + this.paddingY;
        int horizontalPadding = this.widthUsed;
        View view = constraintWidget.e0;
        int widthSpec;
        // Index 0 forces the given dimension exactly. Indexes 1 and 2 start from a WRAP_CONTENT
        // (-2) child spec. Index 3 builds a MATCH_PARENT (-1) spec with both anchor margins
        // counted as used space, so the margins stay free. Any other index leaves the spec at 0.
        int horizontalIndex = r.e_2.a(horizontalBehaviour);
        if (horizontalIndex == 0) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(horizontalDimension, 1073741824);
        } else if (horizontalIndex == 1) {
            widthSpec = ViewGroup.getChildMeasureSpec(this.parentWidthSpec, horizontalPadding, -2);
        } else if (horizontalIndex == 2) {
            widthSpec = ViewGroup.getChildMeasureSpec(this.parentWidthSpec, horizontalPadding, -2);
            boolean wrapsWidth = constraintWidget.q == 1;
            int measureStrategy = measureResult.j;
            if (measureStrategy == 1 || measureStrategy == 2) {
                boolean sameHeight = view.getMeasuredHeight() == constraintWidget.k();
                // Measurement strategy 2 always pins the width to the widget's current width.
                // Strategy 1 pins it unless the widget wraps width and the view's height has
                // drifted from the widget's height.
                if (measureResult.j == 2 || !wrapsWidth || (wrapsWidth && sameHeight) || constraintWidget.x()) {
                    widthSpec = View.MeasureSpec.makeMeasureSpec(constraintWidget.n(), 1073741824);
                }
            }
        } else if (horizontalIndex == 3) {
            int leftMargin = leftAnchor != null ? leftAnchor.g : 0;
            widthSpec = ViewGroup.getChildMeasureSpec(this.parentWidthSpec,
                    horizontalPadding + (rightAnchor != null ? leftMargin + rightAnchor.g : leftMargin), -1);
        } else {
            widthSpec = 0;
        }
        int heightSpec;
        int verticalIndex = r.e_2.a(verticalBehaviour);
        if (verticalIndex == 0) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(verticalDimension, 1073741824);
        } else if (verticalIndex == 1) {
            heightSpec = ViewGroup.getChildMeasureSpec(this.parentHeightSpec, verticalPadding, -2);
        } else if (verticalIndex == 2) {
            heightSpec = ViewGroup.getChildMeasureSpec(this.parentHeightSpec, verticalPadding, -2);
            boolean wrapsHeight = constraintWidget.r_3 == 1;
            int measureStrategy = measureResult.j;
            if (measureStrategy == 1 || measureStrategy == 2) {
                boolean sameWidth = view.getMeasuredWidth() == constraintWidget.n();
                if (measureResult.j == 2 || !wrapsHeight || (wrapsHeight && sameWidth) || constraintWidget.y()) {
                    heightSpec = View.MeasureSpec.makeMeasureSpec(constraintWidget.k(), 1073741824);
                }
            }
        } else if (verticalIndex == 3) {
            int topMargin = leftAnchor != null ? constraintWidget.I.g : 0;
            heightSpec = ViewGroup.getChildMeasureSpec(this.parentHeightSpec,
                    verticalPadding + (rightAnchor != null ? topMargin + constraintWidget.K.g : topMargin), -1);
        } else {
            heightSpec = 0;
        }
        t.d_2 parent = (t.e_2) constraintWidget.S;
        // A cached result is reused only if flag 256 is set and the view's size still equals the
        // widget's size and is strictly smaller than the parent in both directions. The baseline
        // must be unchanged, and both stored specs must still match under matchesMeasureSpec.
        ConstraintLayout constraintLayout = this.layout;
        // Reuse the previous measurement when nothing relevant has changed.
        if (parent != null && t.j_2.c(constraintLayout.r_3, 256) && view.getMeasuredWidth() == constraintWidget.n()
                && view.getMeasuredWidth() < parent.n() && view.getMeasuredHeight() == constraintWidget.k()
                && view.getMeasuredHeight() < parent.k() && view.getBaseline() == constraintWidget.Z
                && !constraintWidget.w() && matchesMeasureSpec(constraintWidget.F, widthSpec, constraintWidget.n())
                && matchesMeasureSpec(constraintWidget.G, heightSpec, constraintWidget.k())) {
            measureResult.e = constraintWidget.n();
            measureResult.f = constraintWidget.k();
            measureResult.g = constraintWidget.Z;
            return;
        }
        boolean horizontalMatchConstraint = horizontalBehaviour == 3;
        boolean verticalMatchConstraint = verticalBehaviour == 3;
        boolean verticalFixed = verticalBehaviour == 4 || verticalBehaviour == 1;
        boolean horizontalFixed = horizontalBehaviour == 4 || horizontalBehaviour == 1;
        boolean horizontalUsesRatio = horizontalMatchConstraint && constraintWidget.V > 0.0f;
        boolean verticalUsesRatio = verticalMatchConstraint && constraintWidget.V > 0.0f;
        // A widget without a view leaves measureResult exactly as it came in.
        if (view == null) {
            return;
        }
        e_2 layoutParams = (e_2) view.getLayoutParams();
        int measureStrategy = measureResult.j;
        int width;
        int baseline;
        int height;
        // When both sides are match-constraint with default settings, and strategy is neither 1
        // nor 2, the view is not measured at all. The result is reported as 0 by 0 with baseline
        // 0.
        if (measureStrategy != 1 && measureStrategy != 2 && horizontalMatchConstraint && constraintWidget.q == 0
                && verticalMatchConstraint && constraintWidget.r_3 == 0) {
            width = 0;
            baseline = 0;
            height = 0;
        } else {
            if (view instanceof t_2 && constraintWidget instanceof t.g) {
                ((t_2) view).j((t.g) constraintWidget, widthSpec, heightSpec);
            } else {
                view.measure(widthSpec, heightSpec);
            }
            // The specs are stored so that the next pass can compare against them in
            // matchesMeasureSpec.
            constraintWidget.F = widthSpec;
            constraintWidget.G = heightSpec;
            constraintWidget.g = false;
            int measuredWidth = view.getMeasuredWidth();
            int measuredHeight = view.getMeasuredHeight();
            baseline = view.getBaseline();
            // The minimum is applied before the maximum, so the maximum wins when they conflict.
            // For example, min 50, max 40 and measured 30 gives 40.
            int minWidth = constraintWidget.t_3;
            if (minWidth > 0) {
                width = Math.max(minWidth, measuredWidth);
            } else {
                width = measuredWidth;
            }
            int maxWidth = constraintWidget.u_3;
            if (maxWidth > 0) {
                width = Math.min(maxWidth, width);
            }
            int minHeight = constraintWidget.w;
            if (minHeight > 0) {
                height = Math.max(minHeight, measuredHeight);
            } else {
                height = measuredHeight;
            }
            int maxHeight = constraintWidget.x;
            if (maxHeight > 0) {
                height = Math.min(maxHeight, height);
            }
            // Unless flag 1 is set, the aspect ratio V overrides the clamped size. Height 100 with
            // V 1.5 gives width (int)(150 + 0.5) = 150. Width 100 with V 1.5 gives height
            // (int)(66.67 + 0.5) = 67.
            if (!t.j_2.c(constraintLayout.r_3, 1)) {
                if (horizontalUsesRatio && verticalFixed) {
                    width = (int) ((height * constraintWidget.V) + 0.5f);
                } else if (verticalUsesRatio && horizontalFixed) {
                    height = (int) ((width / constraintWidget.V) + 0.5f);
                }
            }
            // Only the changed side is switched to an exact spec. The final values are read back
            // from the view, so a view that ignores the spec keeps its own size.
            if (measuredWidth != width || measuredHeight != height) {
                if (measuredWidth != width) {
                    widthSpec = View.MeasureSpec.makeMeasureSpec(width, 1073741824);
                }
                if (measuredHeight != height) {
                    heightSpec = View.MeasureSpec.makeMeasureSpec(height, 1073741824);
                }
                view.measure(widthSpec, heightSpec);
                constraintWidget.F = widthSpec;
                constraintWidget.G = heightSpec;
                constraintWidget.g = false;
                width = view.getMeasuredWidth();
                height = view.getMeasuredHeight();
                baseline = view.getBaseline();
            }
        }
        // A baseline of -1 means the view has none. The b0 layout param reports a baseline even
        // then.
        boolean hasBaseline = baseline != -1;
        // The i flag is set when the measured size differs from the requested dimensions, or when
        // a reported baseline differs from the widget's stored baseline.
        measureResult.i = width != measureResult.c || height != measureResult.d;
        if (layoutParams.b0) {
            hasBaseline = true;
        }
        if (hasBaseline && baseline != -1 && constraintWidget.Z != baseline) {
            measureResult.i = true;
        }
        measureResult.e = width;
        measureResult.f = height;
        measureResult.h = hasBaseline;
        measureResult.g = baseline;
    }
}
