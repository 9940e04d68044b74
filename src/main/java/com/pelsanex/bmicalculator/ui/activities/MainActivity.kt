/*
 * Sets up the main screen. It starts the quiz repository, fills the food grid with the fixed
 * categories, builds the facts list from two string arrays and switches pages with the tabs. On
 * start it passes the signed-in user's display name, or null, to the quiz fragment.
 */
package com.pelsanex.bmicalculator.ui.activities

import android.os.Bundle
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.pelsanex.bmicalculator.R
import com.pelsanex.bmicalculator.adapter.AdapterCategoryFood
import com.pelsanex.bmicalculator.adapter.FactsAdapter
import com.pelsanex.bmicalculator.data.Database
import com.pelsanex.bmicalculator.model.Fact
import com.pelsanex.framework.ui.PelsaNexActivity
import com.pelsanex.quiz.data.QuizRepository
import com.pelsanex.quiz.ui.QuizFragment
import kotlinx.android.synthetic.main.activity_main.*

/**
 * The launcher: four tabs, BMI, Food, Facts and Quiz, each showing its own page.
 */
class MainActivity : PelsaNexActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so the repository is ready before the layout, which holds
        // the quiz fragment, is inflated.
        QuizRepository.initialize()
        setContentView(R.layout.activity_main)

        food_page.layoutManager = GridLayoutManager(this, 2)
        food_page.adapter = AdapterCategoryFood(this, Database.categories)

        // zip pairs titles and texts by index and stops at the shorter array, so an extra entry in
        // either array is dropped.
        val facts = resources.getStringArray(R.array.fact_titles)
            .zip(resources.getStringArray(R.array.fact_texts)) { title, fact -> Fact(title, fact) }
        facts_page.layoutManager = LinearLayoutManager(this)
        facts_page.adapter = FactsAdapter(facts)

        val pages = listOf(bmi_page, food_page, facts_page, quiz_page)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Only the page at the tab's position is shown, so the order of pages must match
                // the tab order.
                pages.forEachIndexed { index, page -> page.isVisible = index == tab.position }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    override fun onStart() {
        super.onStart()
        (supportFragmentManager.findFragmentById(R.id.quiz_page) as QuizFragment)
            .setName(FirebaseAuth.getInstance().currentUser?.displayName)
    }
}
