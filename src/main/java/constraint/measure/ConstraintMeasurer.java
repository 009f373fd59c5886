/*
 * Measures one ConstraintLayout child for the constraint solver. measureWidget turns the widget's
 * dimension behaviours into Android MeasureSpecs, measures the companion View, applies min, max
 * and ratio limits, and writes size, baseline and a re-solve flag into the BasicMeasure.Measure it
 * receives. The padding, used-size and parent-spec fields are not assigned here and must hold the
 * current pass's values before measureWidget runs. When caching is enabled, an earlier measurement
 * is reused if matchesMeasureSpec finds the old and new specs compatible.
 */
package constraint.measure;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.core.widgets.ConstraintAnchor;
import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidget.DimensionBehaviour;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.Optimizer;
import androidx.constraintlayout.core.widgets.VirtualLayout;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;
import androidx.constraintlayout.widget.ConstraintLayout;

public final class ConstraintMeasurer {
    public final ConstraintLayout container;
    public final ConstraintLayout layout;
    /**
     * paddingTop plus paddingBottom is passed as the used vertical space when deriving height
     * specs.
     */
    public int paddingTop;
    public int paddingBottom;
    /**
     * Parent MeasureSpecs from which WRAP_CONTENT and MATCH_PARENT children derive their specs
     * through getChildMeasureSpec.
     */
    public int parentHeightSpec;
    public int parentWidthSpec;
    public int heightUsed;
    /**
     * Horizontal space already taken, passed as padding to getChildMeasureSpec for width.
     */
    public int widthUsed;

    public ConstraintMeasurer(ConstraintLayout constraintLayout, ConstraintLayout constraintLayout2) {
        this.layout = constraintLayout;
        this.container = constraintLayout2;
    }

    /**
     * Identical specs match, and an EXACTLY spec (1073741824) also matches when the earlier spec
     * was AT_MOST (Integer.MIN_VALUE) or UNSPECIFIED (0) and its size equals the widget's current
     * size: last AT_MOST 500, new EXACTLY 200 and widget size 200 give true.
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

    public final void measureWidget(ConstraintWidget constraintWidget, BasicMeasure.Measure measureResult) {
        if (constraintWidget == null) {
            return;
        }
        ConstraintAnchor rightAnchor = constraintWidget.mRight;
        ConstraintAnchor leftAnchor = constraintWidget.mLeft;
        // Gone widgets take no space.
        if (constraintWidget.getVisibility() == 8) {
            measureResult.measuredWidth = 0;
            measureResult.measuredHeight = 0;
            measureResult.measuredBaseline = 0;
            return;
        }
        // Without a parent nothing is written, so the measure keeps its previous values.
        if (constraintWidget.getParent() == null) {
            return;
        }
        DimensionBehaviour horizontalBehaviour = measureResult.horizontalBehavior;
        DimensionBehaviour verticalBehaviour = measureResult.verticalBehavior;
        int horizontalDimension = measureResult.horizontalDimension;
        int verticalDimension = measureResult.verticalDimension;
        int verticalPadding = this.paddingTop + this.paddingBottom;
        int horizontalPadding = this.widthUsed;
        View view = (View) constraintWidget.getCompanionWidget();
        int widthSpec;
        // Ordinals follow DimensionBehaviour order: 0 FIXED gets EXACTLY of the given dimension, 1
        // WRAP_CONTENT asks for wrap (-2), 2 MATCH_CONSTRAINT starts as wrap, and 3 MATCH_PARENT
        // asks for match (-1).
        int horizontalIndex = horizontalBehaviour.ordinal();
        if (horizontalIndex == 0) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(horizontalDimension, 1073741824);
        } else if (horizontalIndex == 1) {
            widthSpec = ViewGroup.getChildMeasureSpec(this.parentWidthSpec, horizontalPadding, -2);
        } else if (horizontalIndex == 2) {
            widthSpec = ViewGroup.getChildMeasureSpec(this.parentWidthSpec, horizontalPadding, -2);
            boolean wrapsWidth = constraintWidget.mMatchConstraintDefaultWidth == 1;
            int measureStrategy = measureResult.measureStrategy;
            // Under strategies 1 and 2 the solver's current width is forced as EXACTLY, except
            // under strategy 1 when the widget wraps its width, the view's height differs from the
            // widget's and the width is not yet resolved.
            if (measureStrategy == 1 || measureStrategy == 2) {
                boolean sameHeight = view.getMeasuredHeight() == constraintWidget.getHeight();
                if (measureResult.measureStrategy == 2 || !wrapsWidth || (wrapsWidth && sameHeight) || constraintWidget.isResolvedHorizontally()) {
                    widthSpec = View.MeasureSpec.makeMeasureSpec(constraintWidget.getWidth(), 1073741824);
                }
            }
        } else if (horizontalIndex == 3) {
            // Margins are added to the used width so a MATCH_PARENT child fills what remains:
            // parent EXACTLY 1000, widthUsed 40 and margins 16 + 16 give EXACTLY 928.
            int leftMargin = leftAnchor != null ? leftAnchor.mMargin : 0;
            widthSpec = ViewGroup.getChildMeasureSpec(this.parentWidthSpec,
                    horizontalPadding + (rightAnchor != null ? leftMargin + rightAnchor.mMargin : leftMargin), -1);
        } else {
            // Any other behaviour yields 0, which is an UNSPECIFIED spec of size 0.
            widthSpec = 0;
        }
        int heightSpec;
        int verticalIndex = verticalBehaviour.ordinal();
        // The height spec follows the same four cases as the width, with the vertical padding as
        // used space.
        if (verticalIndex == 0) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(verticalDimension, 1073741824);
        } else if (verticalIndex == 1) {
            heightSpec = ViewGroup.getChildMeasureSpec(this.parentHeightSpec, verticalPadding, -2);
        } else if (verticalIndex == 2) {
            heightSpec = ViewGroup.getChildMeasureSpec(this.parentHeightSpec, verticalPadding, -2);
            boolean wrapsHeight = constraintWidget.mMatchConstraintDefaultHeight == 1;
            int measureStrategy = measureResult.measureStrategy;
            if (measureStrategy == 1 || measureStrategy == 2) {
                boolean sameWidth = view.getMeasuredWidth() == constraintWidget.getWidth();
                if (measureResult.measureStrategy == 2 || !wrapsHeight || (wrapsHeight && sameWidth) || constraintWidget.isResolvedVertically()) {
                    heightSpec = View.MeasureSpec.makeMeasureSpec(constraintWidget.getHeight(), 1073741824);
                }
            }
        } else if (verticalIndex == 3) {
            int topMargin = leftAnchor != null ? constraintWidget.mTop.mMargin : 0;
            heightSpec = ViewGroup.getChildMeasureSpec(this.parentHeightSpec,
                    verticalPadding + (rightAnchor != null ? topMargin + constraintWidget.mBottom.mMargin : topMargin), -1);
        } else {
            heightSpec = 0;
        }
        ConstraintWidget parent = (ConstraintWidgetContainer) constraintWidget.getParent();
        ConstraintLayout constraintLayout = this.layout;
        // Reuse the previous measurement when nothing relevant has changed.
        if (parent != null && Optimizer.enabled(constraintLayout.getOptimizationLevel(), 256) && view.getMeasuredWidth() == constraintWidget.getWidth()
                && view.getMeasuredWidth() < parent.getWidth() && view.getMeasuredHeight() == constraintWidget.getHeight()
                && view.getMeasuredHeight() < parent.getHeight() && view.getBaseline() == constraintWidget.getBaselineDistance()
                && !constraintWidget.isMeasureRequested() && matchesMeasureSpec(constraintWidget.getLastHorizontalMeasureSpec(), widthSpec, constraintWidget.getWidth())
                && matchesMeasureSpec(constraintWidget.getLastVerticalMeasureSpec(), heightSpec, constraintWidget.getHeight())) {
            measureResult.measuredWidth = constraintWidget.getWidth();
            measureResult.measuredHeight = constraintWidget.getHeight();
            measureResult.measuredBaseline = constraintWidget.getBaselineDistance();
            return;
        }
        boolean horizontalMatchConstraint = horizontalBehaviour == DimensionBehaviour.MATCH_CONSTRAINT;
        boolean verticalMatchConstraint = verticalBehaviour == DimensionBehaviour.MATCH_CONSTRAINT;
        boolean verticalFixed = verticalBehaviour == DimensionBehaviour.MATCH_PARENT || verticalBehaviour == DimensionBehaviour.FIXED;
        boolean horizontalFixed = horizontalBehaviour == DimensionBehaviour.MATCH_PARENT || horizontalBehaviour == DimensionBehaviour.FIXED;
        boolean horizontalUsesRatio = horizontalMatchConstraint && constraintWidget.getDimensionRatio() > 0.0f;
        boolean verticalUsesRatio = verticalMatchConstraint && constraintWidget.getDimensionRatio() > 0.0f;
        // A widget without a companion view gets no measurement written.
        if (view == null) {
            return;
        }
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        int measureStrategy = measureResult.measureStrategy;
        int width;
        int baseline;
        int height;
        // When both axes are MATCH_CONSTRAINT spread (default 0) and the strategy is neither 1 nor
        // 2, the view is not measured and 0 × 0 is reported, leaving both sizes to the solver.
        if (measureStrategy != 1 && measureStrategy != 2 && horizontalMatchConstraint && constraintWidget.mMatchConstraintDefaultWidth == 0
                && verticalMatchConstraint && constraintWidget.mMatchConstraintDefaultHeight == 0) {
            width = 0;
            baseline = 0;
            height = 0;
        } else {
            // Layout helpers measure through their own onMeasure with the solver widget; other
            // views use the normal measure call.
            if (view instanceof androidx.constraintlayout.widget.VirtualLayout && constraintWidget instanceof VirtualLayout) {
                ((androidx.constraintlayout.widget.VirtualLayout) view).onMeasure((VirtualLayout) constraintWidget, widthSpec, heightSpec);
            } else {
                view.measure(widthSpec, heightSpec);
            }
            // The specs are recorded for the next cache check, and measured is cleared.
            constraintWidget.setLastMeasureSpec(widthSpec, heightSpec);
            constraintWidget.measured = false;
            int measuredWidth = view.getMeasuredWidth();
            int measuredHeight = view.getMeasuredHeight();
            baseline = view.getBaseline();
            int minWidth = constraintWidget.mMatchConstraintMinWidth;
            // Min is applied before max, so with min 100, max 90 and a measured 80 the width ends
            // at 90.
            if (minWidth > 0) {
                width = Math.max(minWidth, measuredWidth);
            } else {
                width = measuredWidth;
            }
            int maxWidth = constraintWidget.mMatchConstraintMaxWidth;
            if (maxWidth > 0) {
                width = Math.min(maxWidth, width);
            }
            int minHeight = constraintWidget.mMatchConstraintMinHeight;
            if (minHeight > 0) {
                height = Math.max(minHeight, measuredHeight);
            } else {
                height = measuredHeight;
            }
            int maxHeight = constraintWidget.mMatchConstraintMaxHeight;
            if (maxHeight > 0) {
                height = Math.min(maxHeight, height);
            }
            // Without direct optimization (1), a ratio fills the MATCH_CONSTRAINT axis from the
            // fixed or match-parent one, rounded to nearest: height 300 with ratio 1.333 gives
            // (int)(399.9 + 0.5) = 400.
            if (!Optimizer.enabled(constraintLayout.getOptimizationLevel(), 1)) {
                if (horizontalUsesRatio && verticalFixed) {
                    width = (int) ((height * constraintWidget.getDimensionRatio()) + 0.5f);
                } else if (verticalUsesRatio && horizontalFixed) {
                    height = (int) ((width / constraintWidget.getDimensionRatio()) + 0.5f);
                }
            }
            // If clamping or the ratio changed a size, the view is measured again with EXACTLY on
            // the changed axes only, and its new size and baseline become the result.
            if (measuredWidth != width || measuredHeight != height) {
                if (measuredWidth != width) {
                    widthSpec = View.MeasureSpec.makeMeasureSpec(width, 1073741824);
                }
                if (measuredHeight != height) {
                    heightSpec = View.MeasureSpec.makeMeasureSpec(height, 1073741824);
                }
                view.measure(widthSpec, heightSpec);
                constraintWidget.setLastMeasureSpec(widthSpec, heightSpec);
                constraintWidget.measured = false;
                width = view.getMeasuredWidth();
                height = view.getMeasuredHeight();
                baseline = view.getBaseline();
            }
        }
        // A baseline of -1 means the view has none. needsBaseline reports a baseline even
        // then.
        boolean hasBaseline = baseline != -1;
        // The flag is set when the measured size differs from the requested dimensions, or when
        // a reported baseline differs from the widget's stored baseline.
        measureResult.measuredNeedsSolverPass = width != measureResult.horizontalDimension || height != measureResult.verticalDimension;
        if (layoutParams.needsBaseline) {
            hasBaseline = true;
        }
        if (hasBaseline && baseline != -1 && constraintWidget.getBaselineDistance() != baseline) {
            measureResult.measuredNeedsSolverPass = true;
        }
        // These fields are what the solver reads back as the measurement.
        measureResult.measuredWidth = width;
        measureResult.measuredHeight = height;
        measureResult.measuredHasBaseline = hasBaseline;
        measureResult.measuredBaseline = baseline;
    }
}
