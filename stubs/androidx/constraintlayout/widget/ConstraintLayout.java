// Stand-in for the constraint-layout widget library's ConstraintLayout view (its AAR is not served
// here): only the optimization level that ConstraintMeasurer reads. It lays out no children.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.view.ViewGroup;

public class ConstraintLayout extends ViewGroup {
    /** The solver's optimization flags (Optimizer.OPTIMIZATION_*). */
    public int r_3;

    public ConstraintLayout(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }
}
