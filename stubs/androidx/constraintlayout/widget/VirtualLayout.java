// Stand-in for the constraint-layout widget library's VirtualLayout view (its AAR is not served
// here): it measures itself as the solver's VirtualLayout measures for the given specs.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.view.View;

public class VirtualLayout extends View {
    public VirtualLayout(Context context) {
        super(context);
    }

    public void onMeasure(androidx.constraintlayout.core.widgets.VirtualLayout layout, int widthMeasureSpec, int heightMeasureSpec) {
        layout.measure(MeasureSpec.getMode(widthMeasureSpec), MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getMode(heightMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(layout.getMeasuredWidth(), layout.getMeasuredHeight());
    }
}
