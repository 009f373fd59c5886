// Stand-in for the constraint-layout widget library's ConstraintLayout view (its AAR is not served
// here): only its optimization level and the layout params flag that ConstraintMeasurer reads. It
// lays out no children.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.view.ViewGroup;

public class ConstraintLayout extends ViewGroup {
    /** The solver's optimization flags (Optimizer.OPTIMIZATION_*). */
    private int mOptimizationLevel;

    public ConstraintLayout(Context context) {
        super(context);
    }

    public int getOptimizationLevel() {
        return mOptimizationLevel;
    }

    public void setOptimizationLevel(int level) {
        mOptimizationLevel = level;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        /** Reports a baseline even when the view has none. */
        public boolean needsBaseline;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
