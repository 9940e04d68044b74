/*
 * Holds the Food tab's fixed category list and reads the foods from a raw CSV resource through the
 * application instance, so getAll needs PelsaNexApplication.onCreate to have run.
 */
package com.pelsanex.bmicalculator.data

import com.pelsanex.bmicalculator.R
import com.pelsanex.bmicalculator.model.CategoryFood
import com.pelsanex.bmicalculator.model.FoodItem
import com.pelsanex.framework.app.PelsaNexApplication

object Database {

    // The Food tab's entries; the last one, with no category, opens the search over all foods.
    val categories = listOf(
        CategoryFood("Fruits", R.drawable.food_fruits, "fruits"),
        CategoryFood("Vegetables", R.drawable.food_vegetables, "vegetables"),
        CategoryFood("Meat", R.drawable.food_meat, "meat"),
        CategoryFood("Fish", R.drawable.food_fish, "fish"),
        CategoryFood("Dairy", R.drawable.food_dairy, "dairy"),
        CategoryFood("Grains", R.drawable.food_grains, "grains"),
        CategoryFood("All foods", R.drawable.food_all, null)
    )

    /**
     * Every food of res/raw/foods.csv, values per 100 g.
     */
    fun getAll(): List<FoodItem> =
        PelsaNexApplication.instance.resources.openRawResource(R.raw.foods).bufferedReader().useLines { lines ->
            lines.drop(1).filter { it.isNotBlank() }.map { line ->
                val cells = line.split(',')
                // Columns are name, category, proteins, fat, carbs and kcal, after the header row
                // is dropped. A row with fewer than six cells or a non-number cell throws.
                FoodItem(cells[0], cells[1], cells[2].toDouble(), cells[3].toDouble(), cells[4].toDouble(), cells[5].toDouble())
            }.toList()
        }
}
