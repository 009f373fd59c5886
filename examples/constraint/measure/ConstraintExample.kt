/*
 * Measures a single TextView the way the constraint solver would, and prints the result twice. The
 * view sits in a ConstraintLayout and is linked as the companion of a widget inside a 1080 by 1920
 * container. The measurer gets exact parent specs of the same size, and one Measure object carries
 * a fixed width of 300 and a wrap-content height into measureWidget. The same widget is then
 * marked GONE and measured again into that object, so the second print shows what the second call
 * wrote.
 */
package constraint.measure

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.core.widgets.ConstraintWidget
import androidx.constraintlayout.core.widgets.ConstraintWidget.DimensionBehaviour
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The solver's part, and no more: asks ConstraintMeasurer to measure a TextView child as the
 * solver would, 300 wide and as high as its text. Run it as the README says.
 */
@RunWith(RobolectricTestRunner::class)
class ConstraintExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val layout = ConstraintLayout(context)
        val text = TextView(context)
        text.text = System.getProperty("text", "Measured for the constraint solver")
        // The child carries ConstraintLayout params, which are the params the measurer reads from
        // the view.
        layout.addView(text, ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val container = ConstraintWidgetContainer(0, 0, 1080, 1920)
        val widget = ConstraintWidget()
        // Links the widget to the view whose measurement it receives.
        widget.companionWidget = text
        // Adding the widget to the container gives it a parent.
        container.add(widget)

        val measurer = ConstraintMeasurer(layout, layout)
        measurer.parentWidthSpec = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        measurer.parentHeightSpec = View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        val measure = BasicMeasure.Measure()
        measure.horizontalBehavior = DimensionBehaviour.FIXED
        measure.horizontalDimension = 300
        // verticalDimension stays at its default here; with WRAP_CONTENT the height comes from the
        // text.
        measure.verticalBehavior = DimensionBehaviour.WRAP_CONTENT
        measurer.measureWidget(widget, measure)
        println("measured ${measure.measuredWidth} x ${measure.measuredHeight}, baseline ${measure.measuredBaseline}")

        // The tests show that a GONE widget measures 0 by 0.
        widget.visibility = View.GONE
        measurer.measureWidget(widget, measure)
        println("gone: measured ${measure.measuredWidth} x ${measure.measuredHeight}")
    }
}
