/*
 * Checks the Facts tab of the main activity under Robolectric. The list must hold six entries,
 * numbered from 1 and each carrying its title. One tap on an entry's card must show its text and
 * turn its arrow, and a second tap must reverse both; settle runs between the taps so the
 * animations finish before the checks.
 */
package com.pelsanex.bmicalculator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.pelsanex.bmicalculator.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FactsTest {

    @Test
    fun factsAreNumberedAndOpenAndClose() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tab index 2 is Facts, following the tab order BMI, Food, Facts, Quiz that StartTest
        // asserts.
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        // Runs the posted work so the page switch and the list's layout finish before any child is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val list = main.findViewById<RecyclerView>(R.id.facts_page)
        val titles = main.resources.getStringArray(R.array.fact_titles)
        assertEquals(6, list.adapter!!.itemCount)
        // Child 0 is position 0 only while the list is still scrolled to its top, so this read
        // must come before the scroll.
        val first = list.getChildAt(0)
        assertEquals(listOf("1", titles[0]), visibleTexts(first))
        // Position 5 has no holder until it has been laid out, and the !! below would throw on the
        // null.
        list.scrollToPosition(5)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("6", titles[5]), visibleTexts(list.findViewHolderForAdapterPosition(5)!!.itemView))

        val text = first.findViewById<View>(R.id.factView)
        val arrow = first.findViewById<View>(R.id.read_facts)
        first.findViewById<View>(R.id.fact_card_view).performClick()
        settle(main)
        assertEquals(View.VISIBLE, text.visibility)
        // When open, the entry shows the number, the title and then the fact text, so the text is
        // at index 2.
        assertEquals(main.resources.getStringArray(R.array.fact_texts)[0], visibleTexts(first)[2])
        assertEquals(90f, arrow.rotation)

        first.findViewById<View>(R.id.fact_card_view).performClick()
        settle(main)
        assertEquals(View.GONE, text.visibility)
        assertEquals(0f, arrow.rotation)
    }

    // Runs the animations to their end, drawing the screen as it goes.
    private fun settle(main: MainActivity) {
        val screen = main.window.decorView
        // Twenty 100 ms steps give the main looper 2 s of clock, and the checks after settle
        // assume every animation ends within that time.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A fresh bitmap the size of the decor view is drawn into each step, so animations
            // that advance during the draw pass get their frames.
            screen.draw(Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)))
        }
    }
}
