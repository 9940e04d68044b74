/*
 * Starts MainActivity as a plain launch would and checks its four tabs. Each tab must show only
 * its own page, the BMI page must show its starting result, and the Quiz page must show its
 * greeting. A second test sends the saved state through a Parcel and restores from it, to check
 * the same BMI value and ruler weight come back. visibleTexts, which the other test files use too,
 * is defined at the end.
 */
package com.pelsanex.bmicalculator

import android.os.Bundle
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelsanex.bmicalculator.ui.activities.MainActivity
import com.pelsanex.bmicalculator.ui.views.RulerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Starts the app as its launcher does and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startShowsFourTabsAndEachOpensItsPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the posted work so the pages are filled before the screen is printed.
        ShadowLooper.idleMainLooper()
        println("Screen:\n" + visibleTexts(activity.window.decorView).joinToString("\n"))

        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("BMI", "Food", "Facts", "Quiz"), (0 until 4).map { tabs.getTabAt(it)!!.text.toString() })
        val pages = listOf(R.id.bmi_page, R.id.food_page, R.id.facts_page, R.id.quiz_page).map { activity.findViewById<View>(it) }
        // 24.22 is the BMI the first page shows with its starting inputs; the restore test expects
        // it again together with the 70 weight.
        assertTrue(visibleTexts(pages[0]).contains("24.22"))
        for (tab in 0 until 4) {
            tabs.getTabAt(tab)!!.select()
            // Exactly one page may be visible, and it must be the one at the index of the selected
            // tab.
            assertEquals(listOf(tab), pages.indices.filter { pages[it].visibility == View.VISIBLE })
        }
        ShadowLooper.idleMainLooper()
        assertTrue(visibleTexts(pages[3]).contains("Hi Player,"))
    }

    @Test
    fun restoredAfterProcessDeathShowsBmiTabWithItsWeight() {
        val saved = Bundle()
        // Pause comes before saving and stop after it, following the lifecycle order the platform
        // uses when it saves state.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().saveInstanceState(saved).stop()
        val parcel = Parcel.obtain()
        // Writing the bundle into a Parcel and reading it back makes every saved value survive
        // parceling, as it must when a process is recreated.
        parcel.writeBundle(saved)
        parcel.setDataPosition(0)
        val restored = parcel.readBundle(MainActivity::class.java.classLoader)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup(restored).get()
        // One second of looper time lets delayed posts run before the page is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(visibleTexts(activity.findViewById(R.id.bmi_page)).contains("24.22"))
        assertEquals(70f, activity.findViewById<RulerView>(R.id.ruler_weight_view).currentValue)
    }
}

/**
 * Depth-first walk in child order. A view that is not VISIBLE gives nothing, and neither do its
 * children. A TextView, including buttons and edit fields, gives its text unless it is blank.
 * Other views give nothing.
 */
fun visibleTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}
