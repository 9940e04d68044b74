/*
 * Runs the real MainActivity under Robolectric and checks the BMI page through its views: typed
 * and dragged input, unit tabs, child and adult categories, state kept across restarts, the
 * details sheet and the tracker link. Each test calls start, which sets up the activity, runs the
 * main looper and returns the BMI fragment's view. The helpers type into and read from that view.
 * Tests that restart destroy the activity and call start again, so kept inputs must outlive it.
 */
package com.pelsanex.bmicalculator

import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.pelsanex.bmicalculator.data.Data
import com.pelsanex.bmicalculator.ui.activities.MainActivity
import com.pelsanex.bmicalculator.ui.fragment.BottomNavigationDrawerFragment
import com.pelsanex.bmicalculator.ui.views.RulerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BmiTest {

    private lateinit var controller: ActivityController<MainActivity>

    private fun start(): View {
        // setup takes the activity through create, start and resume to visible, so its fragments
        // have views.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller.get().supportFragmentManager.findFragmentById(R.id.bmi_page)!!.requireView()
    }

    /**
     * Runs the tasks on the paused main looper that fall due within one simulated second.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun View.type(id: Int, text: String) {
        val field = findViewById<EditText>(id)
        field.requestFocus()
        field.setText(text)
        idle()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * !! fails the test when the top image has no tint list.
     */
    private fun View.tint() = findViewById<ImageView>(R.id.top_layout).imageTintList!!.defaultColor

    private fun color(id: Int) = ContextCompat.getColor(RuntimeEnvironment.getApplication(), id)

    private fun View.selectTab(id: Int, position: Int) {
        findViewById<TabLayout>(id).getTabAt(position)!!.select()
        idle()
    }

    @Test
    fun typedWeightAndHeightGiveBmiCategoryAndTint() {
        val bmi = start()
        bmi.type(R.id.input_weight, "70")
        bmi.type(R.id.input_height, "175")
        // 70 / 1.75² = 70 / 3.0625 = 22.857, shown as 22.86 and inside the adult range of 18.5 to
        // 25.0.
        assertEquals("22.86", bmi.text(R.id.bmi_value))
        assertEquals("Normal weight", bmi.text(R.id.bmi_category))
        assertEquals(color(R.color.colorGreen), bmi.tint())

        bmi.type(R.id.input_weight, "90")
        // 90 / 3.0625 = 29.39, which lies between 25.0 and 30.0.
        assertEquals("29.39", bmi.text(R.id.bmi_value))
        assertEquals("Overweight", bmi.text(R.id.bmi_category))
        assertEquals(color(R.color.colorRed), bmi.tint())
    }

    private fun View.drag(id: Int, dx: Float, dy: Float) {
        val view = findViewById<View>(id)
        val (x, y) = view.width / 2f to view.height / 2f
        // The move and lift come one and two seconds after the down, much slower than the sweep
        // below.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
        idle()
    }

    @Test
    fun rulerAndHeightPickerDragsSetWeightAndHeight() {
        val bmi = start()
        // 5 px a tenth of a kilogram and 8 px a centimetre at this density
        bmi.drag(R.id.ruler_weight_view, -50f, 0f)
        // A move of -50 px at 5 px per tenth changes the weight by 1.0 kg.
        assertEquals("71.0", bmi.text(R.id.input_weight))
        bmi.drag(R.id.height_picker_metric, 0f, 40f)
        // Dragging down 40 px adds five 8 px steps to the picker's offset, raising the height by 5
        // cm.
        assertEquals("175", bmi.text(R.id.input_height))
        // 71 / 3.0625 = 23.18.
        assertEquals("23.18", bmi.text(R.id.bmi_value))

        // A fast fling past the low end stops at the ruler's minimum, 1.0 kg
        val ruler = bmi.findViewById<RulerView>(R.id.ruler_weight_view)
        for ((i, action) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
            // Each event is 10 ms later and 1500 px further right than the one before, a fast
            // sweep toward the low end.
            ruler.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, action, ruler.width / 2f + i * 1500f, ruler.height / 2f, 0))
        // Two idles give the ruler two simulated seconds to settle.
        idle()
        idle()
        assertEquals(1f, ruler.currentValue)
        assertEquals("1.0", bmi.text(R.id.input_weight))
    }

    @Test
    fun poundsAndFeetAndInchesAreConverted() {
        val bmi = start()
        bmi.type(R.id.input_height, "175")
        // 154.32 lb is about 70.0 kg, so the BMI matches the first test's 22.86.
        bmi.selectTab(R.id.weight_switch, 1)
        bmi.type(R.id.input_weight, "154.32")
        assertEquals("22.86", bmi.text(R.id.bmi_value))

        bmi.selectTab(R.id.weight_switch, 0)
        bmi.type(R.id.input_weight, "70")
        bmi.selectTab(R.id.height_switch, 1)
        bmi.type(R.id.input_height, "5'9\"")
        // 69 in is 1.7526 m
        assertEquals("22.79", bmi.text(R.id.bmi_value))
        // 70 / 1.7526² = 70 / 3.0716 = 22.79, and the field keeps the typed 5'9".
        assertEquals("5'9\"", bmi.text(R.id.input_height))
    }

    @Test
    fun wholeFeetTypedStayFeetAfterChangesAndRestart() {
        val bmi = start()
        bmi.type(R.id.input_weight, "82")
        bmi.selectTab(R.id.height_switch, 1)
        // A bare 6 is taken as whole feet, which is 72 in.
        bmi.type(R.id.input_height, "6")
        assertEquals("6'", bmi.text(R.id.input_height))
        // Switching sex recomputes from the kept height: 82 / 1.8288² = 82 / 3.3445 = 24.52.
        bmi.findViewById<View>(R.id.female_button).performClick()
        // 72 in, the same as 6'0"
        assertEquals("24.52", bmi.text(R.id.bmi_value))
        bmi.selectTab(R.id.height_switch, 0)
        // 72 in is 182.88 cm, shown as 183.
        assertEquals("183", bmi.text(R.id.input_height))
        bmi.selectTab(R.id.height_switch, 1)
        assertEquals("6'0\"", bmi.text(R.id.input_height))
        controller.pause().stop().destroy()

        val again = start()
        // The restart keeps the 6'0" form and the BMI.
        assertEquals("6'0\"", again.text(R.id.input_height))
        assertEquals("24.52", again.text(R.id.bmi_value))
    }

    @Test
    fun childCategoriesDependOnAgeAndSex() {
        val bmi = start()
        bmi.findViewById<NumberPicker>(R.id.age_picker).value = 10
        bmi.type(R.id.input_height, "140")
        bmi.type(R.id.input_weight, "38.4")
        bmi.findViewById<View>(R.id.male_button).performClick()
        // 38.4 / 1.4² = 19.59, which is above 19.4, the top of normal for boys at age 10.
        assertEquals("Overweight", bmi.text(R.id.bmi_category))
        bmi.findViewById<View>(R.id.female_button).performClick()
        // For girls at age 10 normal ends at 19.9, so 19.59 stays inside it.
        assertEquals("Normal weight", bmi.text(R.id.bmi_category))
    }

    @Test
    fun inputsPersistAcrossRestart() {
        val bmi = start()
        bmi.findViewById<NumberPicker>(R.id.age_picker).value = 30
        bmi.findViewById<View>(R.id.female_button).performClick()
        bmi.selectTab(R.id.weight_switch, 1)
        bmi.type(R.id.input_weight, "160")
        bmi.selectTab(R.id.height_switch, 1)
        bmi.type(R.id.input_height, "5'9\"")
        // Captured before the restart, so the check is only that the value is the same, not a
        // fixed value.
        val shown = bmi.text(R.id.bmi_value)
        controller.pause().stop().destroy()

        val again = start()
        assertEquals(30, again.findViewById<NumberPicker>(R.id.age_picker).value)
        assertEquals(1, again.findViewById<TabLayout>(R.id.weight_switch).selectedTabPosition)
        assertEquals(1, again.findViewById<TabLayout>(R.id.height_switch).selectedTabPosition)
        // The weight stays in pounds and comes back with one decimal.
        assertEquals("160.0", again.text(R.id.input_weight))
        assertEquals("5'9\"", again.text(R.id.input_height))
        assertEquals(shown, again.text(R.id.bmi_value))
        assertEquals(color(R.color.color_white), again.findViewById<TextView>(R.id.female_button).currentTextColor)
    }

    private fun View.showMore(): List<BottomNavigationDrawerFragment> {
        findViewById<View>(R.id.show_more).performClick()
        idle()
        return sheets()
    }

    /**
     * The sheet lives in the BMI fragment's child FragmentManager.
     */
    private fun sheets() = controller.get().supportFragmentManager.findFragmentById(R.id.bmi_page)!!
        .childFragmentManager.fragments.filterIsInstance<BottomNavigationDrawerFragment>()

    @Test
    fun showMoreListsCategoriesRangeAndDifference() {
        val bmi = start()
        bmi.type(R.id.input_weight, "90")
        bmi.type(R.id.input_height, "175")
        // single fails unless exactly one sheet is open.
        val sheet = bmi.showMore().single().requireView()
        val rows = sheet.findViewById<RecyclerView>(R.id.recycle_categories)
        assertEquals(4, rows.childCount)
        // A row counts as highlighted when its background colour is not 0, which is fully
        // transparent.
        val highlighted = (0 until 4).filter { (rows.getChildAt(it).background as ColorDrawable).color != 0 }
        // 29.39 falls in Overweight at index 2, the only coloured row.
        assertEquals(listOf(2), highlighted)
        assertEquals(color(R.color.colorRed), (rows.getChildAt(2).background as ColorDrawable).color)
        assertEquals("18.5 - 25.0", rows.getChildAt(1).findViewById<TextView>(R.id.value_category).text.toString())
        // 18.5 × 3.0625 = 56.66 and 25.0 × 3.0625 = 76.56.
        assertEquals("Normal weight: 56.66 - 76.56 kg", sheet.text(R.id.normal_weight))
        // 90 - 76.56 = 13.44, which is above the range, so it is signed with a plus.
        assertEquals("Difference: +13.44 kg", sheet.text(R.id.label_value))
    }

    @Test
    fun detailsSheetOpenWhenScreenTurnsClosesAndOpensAgain() {
        val typed = start().apply { type(R.id.input_weight, "90"); type(R.id.input_height, "181") }
        val shown = typed.showMore().single().requireView()
            .let { listOf(it.text(R.id.normal_weight), it.text(R.id.label_value)) }
        // recreate rebuilds the activity as a screen turn does, and the re-created sheet then
        // closes itself.
        controller.recreate()
        idle()
        val bmi = controller.get().supportFragmentManager.findFragmentById(R.id.bmi_page)!!.requireView()
        // 90 / 1.81² = 90 / 3.2761 = 27.47.
        assertEquals("27.47", bmi.text(R.id.bmi_value))
        assertEquals(color(R.color.colorRed), bmi.tint())
        assertEquals(emptyList<BottomNavigationDrawerFragment>(), sheets())
        val sheet = bmi.showMore().single().requireView()
        assertEquals(shown, listOf(sheet.text(R.id.normal_weight), sheet.text(R.id.label_value)))
    }

    @Test
    fun weightTrackerLinkOpensBrowserUnlessInstalled() {
        val bmi = start()
        bmi.findViewById<View>(R.id.weight_tracker_ad).performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://weight-tracker-link.example/WTfromBMI"), intent.data)
        controller.pause().stop().destroy()

        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.pelsanex.bmiweighttracker" })
        val again = start()
        assertEquals(View.GONE, again.findViewById<View>(R.id.weight_tracker_ad).visibility)
        assertEquals(View.GONE, again.findViewById<View>(R.id.ad_word).visibility)
    }

    @Test
    fun everyAgeHasOneNormalRangeBetweenOpenEnds() {
        // Ages 2 to 120 cover every child row and the adult table for both sexes.
        for (age in 2..120) for (male in listOf(true, false)) {
            val categories = Data.getBMIValue(age, male)
            assertNull(categories.first().minBMI)
            assertNull(categories.last().maxBMI)
            assertEquals(1, categories.count { it.text.contains("Normal") && it.minBMI != null && it.maxBMI != null })
            // Each upper bound must equal the next category's lower bound, so there is no gap or
            // overlap.
            categories.zipWithNext { low, high -> assertEquals(low.maxBMI, high.minBMI) }
            // A null lower bound counts as 0, so every bounded range must be non-empty.
            categories.dropLast(1).forEach { assertTrue(it.maxBMI!! > (it.minBMI ?: 0.0)) }
        }
        assertEquals(listOf(18.5, 25.0, 30.0), Data.getBMIValue(20, true).drop(1).map { it.minBMI })
        // At age 10, Overweight starts at 19.4 for boys and at 19.9 for girls.
        assertNotEquals(Data.getBMIValue(10, true)[2].minBMI, Data.getBMIValue(10, false)[2].minBMI)
    }
}
