/*
 * Tests the Food tab and the category table it opens, all under Robolectric. openCategory taps one
 * grid entry in MainActivity and takes the intent the tap recorded. It then builds
 * SubCategoryActivity from that intent. rows binds every adapter position into a new holder, so
 * the checks see every row whether or not it is on screen, and foods keeps only the five-text food
 * rows. Interstitial placements are read back from the log lines that the AdsHelper stub writes
 * under its tag.
 */
package com.pelsanex.bmicalculator

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.pelsanex.bmicalculator.adapter.AdapterSubCategoryFood
import com.pelsanex.bmicalculator.ui.activities.MainActivity
import com.pelsanex.bmicalculator.ui.activities.SettingsActivity
import com.pelsanex.bmicalculator.ui.activities.SubCategoryActivity
import com.pelsanex.framework.app.PelsaNexConfig
import com.pelsanex.framework.ui.activities.WebViewActivity
import com.pelsanex.quiz.utils.Sounds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FoodTest {

    /**
     * A getter, so each use fetches the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The AdsHelper stub logs each placement as "interstitial <placement>" under this tag, so the
     * list shows which placements were requested and in what order.
     */
    private fun interstitials() = ShadowLog.getLogsForTag("AdsHelper").map { it.msg }

    // Opens the Food tab's entry at this position as a tap does.
    private fun openCategory(position: Int): SubCategoryActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        idle()
        val grid = main.findViewById<RecyclerView>(R.id.food_page)
        // The holder for the position exists only once the list has laid it out, so the list
        // scrolls to it and idles before the click.
        grid.scrollToPosition(position)
        idle()
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Robolectric records the intent but does not start the activity, so this call takes the
        // intent off the queue and the next line builds the activity from it with its extras.
        val intent = shadowOf(app).nextStartedActivity
        val table = Robolectric.buildActivity(SubCategoryActivity::class.java, intent).setup().get()
        idle()
        return table
    }

    private fun table(activity: SubCategoryActivity) = activity.findViewById<RecyclerView>(R.id.recycle_sub_categories)

    // Every row of the shown adapter, bound as the list binds it: its texts.
    private fun rows(activity: SubCategoryActivity): List<List<String>> {
        val list = table(activity)
        // The adapter's type is a star projection, and this cast lets createViewHolder and
        // bindViewHolder take a plain ViewHolder.
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map {
            // Each holder is made and bound outside the layout, so the result does not depend on
            // scrolling, and the view type keeps ad rows from being bound as food rows.
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(it))
            adapter.bindViewHolder(holder, it)
            visibleTexts(holder.itemView)
        }
    }

    /**
     * A food row shows five texts, for example "Apple (100.0g)", "0.30", "0.20", "13.80", "52.00";
     * the ad row shows one, so it drops out.
     */
    private fun foods(activity: SubCategoryActivity) = rows(activity).filter { it.size == 5 }

    private fun menuItem(activity: SubCategoryActivity, id: Int) =
        activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    @Test
    fun foodTabOpensCategoryTableWithAdRows() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = main.findViewById<RecyclerView>(R.id.food_page)
        // Seven grid entries; position 6 is used below as the entry that searches over all foods.
        assertEquals(7, grid.adapter!!.itemCount)

        val table = openCategory(0)
        // Opening a category requests exactly one interstitial, with the onFoodCategoryOpen
        // placement.
        assertEquals(listOf("interstitial onFoodCategoryOpen"), interstitials())
        assertEquals("Fruits", table.title)
        val rows = rows(table)
        // Eight rows: the seven fruits plus one ad row at index 5.
        assertEquals(8, rows.size)
        assertEquals(listOf("Ad \u00B7 Sponsored"), rows[5])
        assertEquals(
            listOf("Apple", "Banana", "Orange", "Strawberry", "Grapes", "Pineapple", "Avocado"),
            foods(table).map { it[0].substringBefore(" (") }
        )
        assertEquals(listOf("Apple (100.0g)", "0.30", "0.20", "13.80", "52.00"), rows[0])
    }

    @Test
    fun sortingReordersEachColumnBothWays() {
        val table = openCategory(2)
        val sorts = table.findViewById<android.view.ViewGroup>(R.id.sort_view)
        // Each header is clicked twice: the first click must sort its column ascending and the
        // second descending.
        for (column in 0 until 5) {
            for (ascending in listOf(true, false)) {
                sorts.getChildAt(column).performClick()
                idle()
                val cells = foods(table).map { it[column] }
                // The name column compares as text and the others as numbers, so "4.00" sorts
                // before "13.80" even though it comes after it as a string.
                val sorted = if (column == 0) cells.sorted() else cells.sortedBy { it.toDouble() }
                assertEquals(if (ascending) sorted else sorted.reversed(), cells)
                // The wrapped list's change reaches the rows on screen.
                val first = table(table).findViewHolderForAdapterPosition(0)!!.itemView
                assertEquals(foods(table)[0], visibleTexts(first))
            }
            // After its second click each header ends with the marker character this assertion
            // names.
            assertTrue((sorts.getChildAt(column) as TextView).text.endsWith("\u25BC"))
        }
    }

    @Test
    fun gramsScaleEveryValueAndEmptyGramsChangeNothing() {
        val table = openCategory(0)
        // 250 g scales each per-100 g value by 2.5: 0.30 to 0.75, 0.20 to 0.50, 13.80 to 34.50 and
        // 52.00 to 130.00.
        table.findViewById<EditText>(R.id.input_grams).setText("250")
        table.findViewById<View>(R.id.calculate_button).performClick()
        assertEquals(listOf("Apple (250.0g)", "0.75", "0.50", "34.50", "130.00"), foods(table)[0])

        // Neither empty nor non-numeric input may change the table, so the 250 g values must still
        // be shown afterwards.
        table.findViewById<EditText>(R.id.input_grams).setText("")
        table.findViewById<View>(R.id.calculate_button).performClick()
        table.findViewById<EditText>(R.id.input_grams).setText("abc")
        table.findViewById<View>(R.id.calculate_button).performClick()
        assertEquals(listOf("Apple (250.0g)", "0.75", "0.50", "34.50", "130.00"), foods(table)[0])
    }

    @Test
    fun searchFindsNamesInItsCategoryOrOverAllFoods() {
        val fruits = openCategory(0)
        val search = menuItem(fruits, R.id.action_search)
        // In an ordinary category the search starts collapsed.
        assertFalse(search.isActionViewExpanded)
        search.expandActionView()
        (search.actionView as SearchView).setQuery("ap", false)
        // "ap" matches "Apple" too, so the search ignores case.
        assertEquals(listOf("Apple", "Grapes", "Pineapple"), foods(fruits).map { it[0].substringBefore(" (") })
        search.collapseActionView()
        // Collapsing the search brings back all eight rows, the ad row included.
        assertEquals(8, rows(fruits).size)

        val all = openCategory(6)
        // Entry 6 opens with its search already expanded and a food adapter with no rows until a
        // query is typed.
        assertTrue(menuItem(all, R.id.action_search).isActionViewExpanded)
        assertTrue(table(all).adapter is AdapterSubCategoryFood)
        assertEquals(0, rows(all).size)
        (menuItem(all, R.id.action_search).actionView as SearchView).setQuery("pe", false)
        // The results come from every category, for example "Green peas", which is not among the
        // fruits.
        assertEquals(listOf("Grapes", "Green peas"), foods(all).map { it[0].substringBefore(" (") })
    }

    @Test
    fun menuOpensSettingsPagesAndMoreApps() {
        val table = openCategory(1)
        val settings = menuItem(table, R.id.action_settings)
        assertTrue(settings.isVisible)
        table.onOptionsItemSelected(settings)
        val settingsActivity = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(app).nextStartedActivity)
            .setup().get()
        val switch = settingsActivity.findViewById<SwitchCompat>(R.id.sounds_switch)
        // The sounds switch starts checked, and each click flips the setting that
        // Sounds.getSoundsEnabled reads back.
        assertTrue(switch.isChecked)
        switch.performClick()
        assertFalse(Sounds.getSoundsEnabled(app))
        switch.performClick()
        assertTrue(Sounds.getSoundsEnabled(app))

        // The privacy and terms items both open WebViewActivity, and each page must load exactly
        // the link configured for it.
        for ((id, link) in listOf(R.id.action_privacy to PelsaNexConfig.privacyPolicyLink, R.id.action_terms to PelsaNexConfig.termsOfUseLink)) {
            table.onOptionsItemSelected(menuItem(table, id))
            val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            // The web view is expected to be the first child of the activity's content view.
            val webView = page.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.webkit.WebView
            assertEquals(link, shadowOf(webView).lastLoadedUrl)
        }

        table.onOptionsItemSelected(menuItem(table, R.id.action_more_apps))
        val browser = shadowOf(app).nextStartedActivity
        // More apps opens a VIEW intent whose host must be the Play Store's.
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("play.google.com", (browser.data as Uri).host)
    }

    @Test
    fun backAndUpLeaveThroughClosingInterstitial() {
        val back = openCategory(3)
        back.onBackPressed()
        assertTrue(back.isFinishing)
        val up = openCategory(4)
        up.onSupportNavigateUp()
        assertTrue(up.isFinishing)
        // Back and up each request one interstitial with the close placement, so two are counted.
        assertEquals(2, interstitials().count { it == "interstitial onFoodCategoryClose" })
    }
}
