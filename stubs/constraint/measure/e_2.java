// Stand-in for the constraint-layout widget library's layout params (its AAR is not served here):
// only the flag that makes a child report a baseline.
package constraint.measure;

import android.view.ViewGroup;

public class e_2 extends ViewGroup.MarginLayoutParams {
    /** Reports a baseline even when the view has none. */
    public boolean b0;

    public e_2(int width, int height) {
        super(width, height);
    }
}
