/*
 * Tests ConstraintMeasurer on one short TextView that is linked as the companion of a widget in a
 * 1080 by 1920 container, with exact parent specs of the same size. measure builds a new
 * BasicMeasure.Measure from the given behaviours and sizes, passes it to measureWidget and returns
 * it. The cases are fixed width with wrap height, GONE, reuse of the previous result under flag
 * 256, min and max clamps, a dimension ratio with and without flag 1, and margins under match
 * parent.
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConstraintMeasurerTest {
    /**
     * JUnit creates a new instance for each test, so changes to the widget, margins and
     * optimization level never carry over.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val layout = ConstraintLayout(context)
    private val text = TextView(context).apply { text = "Short" }
    private val widget = ConstraintWidget()
    private val measurer = ConstraintMeasurer(layout, layout)

    init {
        layout.addView(text, ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        widget.companionWidget = text
        ConstraintWidgetContainer(0, 0, 1080, 1920).add(widget)
        measurer.parentWidthSpec = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        measurer.parentHeightSpec = View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
    }

    private fun measure(horizontal: DimensionBehaviour, width: Int, vertical: DimensionBehaviour, height: Int) =
        BasicMeasure.Measure().also {
            it.horizontalBehavior = horizontal
            it.horizontalDimension = width
            it.verticalBehavior = vertical
            it.verticalDimension = height
            measurer.measureWidget(widget, it)
        }

    @Test
    fun measuresAFixedWidthAndTheHeightTheTextNeeds() {
        val result = measure(DimensionBehaviour.FIXED, 300, DimensionBehaviour.WRAP_CONTENT, 0)
        // The height and baseline must equal the TextView's own measurement.
        assertEquals(listOf(300, text.measuredHeight, text.baseline, true),
            listOf(result.measuredWidth, result.measuredHeight, result.measuredBaseline, result.measuredHasBaseline))
        assertTrue(text.measuredHeight > 0 && text.baseline > 0)
        widget.visibility = View.GONE
        val gone = measure(DimensionBehaviour.FIXED, 300, DimensionBehaviour.WRAP_CONTENT, 0)
        // A GONE widget measures 0 by 0 even though a width of 300 was asked for.
        assertEquals(0 to 0, gone.measuredWidth to gone.measuredHeight)
    }

    @Test
    fun reusesTheLastMeasurementOnlyUnderFlag256() {
        val first = measure(DimensionBehaviour.FIXED, 300, DimensionBehaviour.WRAP_CONTENT, 0)
        // Gives the widget the earlier size and baseline, with no pending measure request, so that
        // there is a result to reuse.
        widget.setDimension(first.measuredWidth, first.measuredHeight)
        widget.baselineDistance = first.measuredBaseline
        widget.isMeasureRequested = false
        // A fresh measurement clears the widget's measured flag; a reused one leaves it.
        widget.measured = true
        layout.optimizationLevel = 256
        val reused = measure(DimensionBehaviour.FIXED, 300, DimensionBehaviour.WRAP_CONTENT, 0)
        // Under 256 the old height comes back and measured is still true, so nothing was measured
        // again.
        assertEquals(listOf(300, first.measuredHeight, true), listOf(reused.measuredWidth, reused.measuredHeight, widget.measured))
        layout.optimizationLevel = 0
        measure(DimensionBehaviour.FIXED, 300, DimensionBehaviour.WRAP_CONTENT, 0)
        // At level 0 the widget is measured afresh, which clears the flag.
        assertEquals(false, widget.measured)
    }

    @Test
    fun clampsToTheMinimumThenTheMaximum() {
        widget.mMatchConstraintMinWidth = 500
        // The wrap-content width of "Short" is raised to the minimum of 500.
        assertEquals(500, measure(DimensionBehaviour.WRAP_CONTENT, 0, DimensionBehaviour.WRAP_CONTENT, 0).measuredWidth)
        widget.mMatchConstraintMinWidth = 50
        widget.mMatchConstraintMaxWidth = 40
        widget.mMatchConstraintMinHeight = 80
        val both = measure(DimensionBehaviour.WRAP_CONTENT, 0, DimensionBehaviour.WRAP_CONTENT, 0)
        // With a minimum of 50 and a maximum of 40 the result is 40, so the maximum is applied
        // last; the height minimum of 80 lifts the text's height.
        assertEquals(40 to 80, both.measuredWidth to both.measuredHeight)
    }

    @Test
    fun aDimensionRatioSetsTheMatchConstraintSideUnlessFlag1IsSet() {
        widget.setDimensionRatio(1.5f, ConstraintWidget.HORIZONTAL)
        // Ratio 1.5 with a fixed height of 100 gives a width of 150.
        assertEquals(150, measure(DimensionBehaviour.MATCH_CONSTRAINT, 0, DimensionBehaviour.FIXED, 100).measuredWidth)
        layout.optimizationLevel = 1
        // Under flag 1 the ratio no longer sets the width; the test expects 35.
        assertEquals(35, measure(DimensionBehaviour.MATCH_CONSTRAINT, 0, DimensionBehaviour.FIXED, 100).measuredWidth)
    }

    @Test
    fun matchParentLeavesBothMarginsFree() {
        widget.mLeft.mMargin = 10
        widget.mRight.mMargin = 20
        widget.mTop.mMargin = 5
        widget.mBottom.mMargin = 15
        val result = measure(DimensionBehaviour.MATCH_PARENT, 0, DimensionBehaviour.MATCH_PARENT, 0)
        // 1080 - 10 - 20 = 1050 and 1920 - 5 - 15 = 1900.
        assertEquals(1050 to 1900, result.measuredWidth to result.measuredHeight)
    }
}
