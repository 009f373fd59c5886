// Stand-in for the constraint-layout widget library's VirtualLayout view (its AAR is not served
// here): it measures itself as the solver's VirtualLayout measures for the given specs.
package constraint.measure;

import android.content.Context;
import android.view.View;

import androidx.constraintlayout.core.widgets.VirtualLayout;

public class t_2 extends View {
    public t_2(Context context) {
        super(context);
    }

    public void j(VirtualLayout layout, int widthSpec, int heightSpec) {
        layout.measure(MeasureSpec.getMode(widthSpec), MeasureSpec.getSize(widthSpec),
                MeasureSpec.getMode(heightSpec), MeasureSpec.getSize(heightSpec));
        setMeasuredDimension(layout.getMeasuredWidth(), layout.getMeasuredHeight());
    }
}
