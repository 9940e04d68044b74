/*
 * Lists foods, optionally limited to one category, in a RecyclerView whose food adapter is wrapped
 * by a native-ad adapter, and lets the user sort by column, enter a gram amount and search by
 * name. Two adapters hold the data: the main one is loaded from Database and is the source for
 * both sorting and searching, and the search one holds only filtered results. Expanding the search
 * action view shows the search adapter, and collapsing it restores the ad-wrapped one. The gram
 * value goes to both adapters, so both lists use the same amount.
 */
package com.pelsanex.bmicalculator.ui.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelsanex.bmicalculator.R
import com.pelsanex.bmicalculator.adapter.AdapterSubCategoryFood
import com.pelsanex.bmicalculator.adapter.FoodAdHolder
import com.pelsanex.bmicalculator.data.Database
import com.pelsanex.framework.ads.AdsConsent
import com.pelsanex.framework.ads.AdsHelper
import com.pelsanex.framework.ads.NativeAdsWrapperAdapter
import com.pelsanex.framework.app.PelsaNexConfig
import com.pelsanex.framework.ui.activities.WebViewActivity
import kotlinx.android.synthetic.main.activity_sub_category.*

class SubCategoryActivity : AppCompatActivity(), View.OnClickListener{

    // Main list. Its foodList is replaced in place by sorting and is the only source the search
    // filter reads from.
    private lateinit var adapterSubCategoryFood: AdapterSubCategoryFood
    // What the RecyclerView shows outside search. It is reattached when the search view collapses.
    private lateinit var adapterWithAds: RecyclerView.Adapter<RecyclerView.ViewHolder>
    // Search results. Its list stays empty until a non-empty query is typed.
    private lateinit var adapterSearch: AdapterSubCategoryFood

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_category)
        setSupportActionBar(toolbar)
        title = intent.getStringExtra("title")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        sort_view.setSorts(listOf("Name", "Protein", "Fat", "Carb", "Kcal"), R.style.SortStyle)
        // The column index follows the order of the labels above (0 Name through 4 Kcal), and any
        // other index sorts by kcal. For example, column 1 descending gives sortedByDescending on
        // proteins. Only the main list is re-sorted, not the search results. This listener reads a
        // lateinit adapter that is set further down, so it must not fire before onCreate finishes.
        sort_view.setOnSortChangedListener{column, ascending ->
            adapterSubCategoryFood.foodList = if (ascending) {
                when (column) {
                    0 -> adapterSubCategoryFood.foodList.sortedBy { it.name }
                    1 -> adapterSubCategoryFood.foodList.sortedBy { it.proteins }
                    2 -> adapterSubCategoryFood.foodList.sortedBy { it.fat}
                    3 -> adapterSubCategoryFood.foodList.sortedBy { it.carb }
                    else -> adapterSubCategoryFood.foodList.sortedBy { it.kcal }
                }
            } else {
                when (column) {
                    0 -> adapterSubCategoryFood.foodList.sortedByDescending { it.name }
                    1 -> adapterSubCategoryFood.foodList.sortedByDescending { it.proteins }
                    2 -> adapterSubCategoryFood.foodList.sortedByDescending { it.fat}
                    3 -> adapterSubCategoryFood.foodList.sortedByDescending { it.carb }
                    else -> adapterSubCategoryFood.foodList.sortedByDescending { it.kcal }
                }

            }
            adapterSubCategoryFood.notifyDataSetChanged()
        }


        recycle_sub_categories.layoutManager = LinearLayoutManager(this)
        adapterSubCategoryFood = AdapterSubCategoryFood(this)
        adapterSubCategoryFood.notifyDataSetChanged()
        // The RecyclerView is given this wrapper rather than the food adapter itself.
        adapterWithAds = NativeAdsWrapperAdapter(adapterSubCategoryFood, 5, FoodAdHolder())

        recycle_sub_categories.adapter = adapterWithAds

        calculate_button.setOnClickListener(this)
        adapterSearch = AdapterSubCategoryFood(this)

        val categoryName = intent.getStringExtra("category")

        // Without a "category" extra the whole database is listed, and onCreateOptionsMenu then
        // opens search straight away.
        adapterSubCategoryFood.foodList = Database.getAll()
        if(categoryName != null)
            adapterSubCategoryFood.foodList = adapterSubCategoryFood.foodList.filter { it.category == categoryName }
        adapterSubCategoryFood.notifyDataSetChanged()
    }

    override fun onClick(v: View) {
        if( v.id == R.id.calculate_button) {
            // Empty or non-numeric input returns here, so neither adapter's grams value changes.
            val grams = input_grams.text.toString().toDoubleOrNull() ?: return
            adapterSubCategoryFood.grams = grams
            adapterSubCategoryFood.notifyDataSetChanged()
            adapterSearch.grams = grams
            adapterSearch.notifyDataSetChanged()

            // If nothing has focus, a new View is used as the fallback, so the call still has a
            // window token to read.
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow((currentFocus
                ?: View(this)).windowToken, 0)

        }
    }

    // super runs first, and only then is an interstitial shown, and only if the intent carried an
    // "onCloseInterstitialId".
    override fun onBackPressed() {
        super.onBackPressed()

        val interstitialId = intent.getStringExtra("onCloseInterstitialId")
        interstitialId?.let{
            AdsHelper.showInterstitial(this, interstitialId)
        }
    }


    // The toolbar Up arrow goes through onBackPressed, so it triggers the same interstitial as the
    // Back key.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_subcategory, menu)
        val item = menu.findItem(R.id.action_search)
        // Returning true from both callbacks lets the expand or collapse go ahead while the
        // adapter is swapped.
        item.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                recycle_sub_categories.adapter =  adapterSearch
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                recycle_sub_categories.adapter = adapterWithAds
                return true
            }
        })

        // A missing category means the screen was opened for searching, so the search view starts
        // expanded.
        if(intent.getStringExtra("category") == null)
            item.expandActionView()
        val searchView = MenuItemCompat.getActionView(item) as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Matching ignores case and orders results by where the query appears in the name.
                // For "app", "Apple" (index 0) comes before "Pineapple" (index 4). Because the
                // filter reads the main list, results stay within the current category. An empty
                // query shows no results, not every food.
                adapterSearch.foodList = if(newText.isNotEmpty()) {
                    adapterSubCategoryFood.foodList.filter {
                        it.name.contains(newText, true)
                    }.sortedBy { it.name.indexOf(newText, ignoreCase = true) }
                } else {
                    listOf()
                }

                adapterSearch.notifyDataSetChanged()
                return false
            }
        })


        // The settings item becomes visible only when the consent callback reports that a form is
        // available.
        AdsConsent.isConsentFormAvailable(this) { isAvailable ->
            menu.findItem(R.id.action_settings).isVisible = isAvailable
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> {
                val settingActivity = Intent(this, SettingsActivity::class.java)
                startActivity(settingActivity)

            }
            R.id.action_privacy -> {
                val privacyActivity = Intent(this, WebViewActivity::class.java)
                privacyActivity.putExtra("link", PelsaNexConfig.privacyPolicyLink)
                startActivity(privacyActivity)
            }
            R.id.action_terms -> {
                val termsActivity = Intent(this, WebViewActivity::class.java)
                termsActivity.putExtra("link", PelsaNexConfig.termsOfUseLink)
                startActivity(termsActivity)
            }

            R.id.action_more_apps -> {
                // Opens the developer page with whatever app handles ACTION_VIEW for this URI.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"))
                startActivity(browserIntent)
            }
        }
        // The superclass result is returned even when one of the branches above handled the item.
        return super.onOptionsItemSelected(item)
    }
}
