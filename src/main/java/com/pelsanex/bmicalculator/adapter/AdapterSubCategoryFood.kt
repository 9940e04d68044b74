/*
 * Lists food items with their protein, fat, carb and kcal values scaled from per-100 g figures to
 * the current portion in grams. Both foodList and grams are public and are read on each bind.
 * Setting them here does not notify the adapter of the change.
 */
package com.pelsanex.bmicalculator.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pelsanex.bmicalculator.R
import com.pelsanex.bmicalculator.model.FoodItem

import kotlinx.android.synthetic.main.item_sub_category_food.view.*

class AdapterSubCategoryFood(
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var foodList: List<FoodItem> = ArrayList()
    // Portion size in grams. The default 100.0 shows the stored values unchanged.
    var grams: Double = 100.0

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // inflate layout item_sub_category_food.xml
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_sub_category_food, viewGroup, false)
        return ViewHolder(view)
    }

    // add values on item food
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val food = foodList[position]
        holder.itemView.name_sub_category.text = "${food.name} (${grams}g)"
        // Each value is computed as value * grams / 100 and shown with two decimals, e.g. 12.0
        // protein at 250 g gives 30.00. String.format uses the default locale, so the decimal
        // separator may be a comma.
        holder.itemView.input_proteins.text = String.format("%.2f", food.proteins * grams / 100)
        holder.itemView.input_fat.text = String.format("%.2f", food.fat * grams / 100)
        holder.itemView.input_carb.text = String.format("%.2f", food.carb * grams / 100)
        holder.itemView.input_kcal.text = String.format("%.2f", food.kcal * grams / 100)
    }

    // return size of list
    override fun getItemCount(): Int {
        return foodList.size
    }
}
