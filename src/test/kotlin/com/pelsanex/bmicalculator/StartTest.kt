package com.pelsanex.bmicalculator

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelsanex.bmicalculator.ui.activities.MainActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app as its launcher does and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startShowsFourTabsAndEachOpensItsPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        println("Screen:\n" + visibleTexts(activity.window.decorView).joinToString("\n"))

        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("BMI", "Food", "Facts", "Quiz"), (0 until 4).map { tabs.getTabAt(it)!!.text.toString() })
        val pages = listOf(R.id.bmi_page, R.id.food_page, R.id.facts_page, R.id.quiz_page).map { activity.findViewById<View>(it) }
        assertTrue(visibleTexts(pages[0]).contains("24.22"))
        for (tab in 0 until 4) {
            tabs.getTabAt(tab)!!.select()
            assertEquals(listOf(tab), pages.indices.filter { pages[it].visibility == View.VISIBLE })
        }
        ShadowLooper.idleMainLooper()
        assertTrue(visibleTexts(pages[3]).contains("Hi Player,"))
    }
}

fun visibleTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}
