/*
 * Shows each food category as a row with its title and image. A tap opens SubCategoryActivity for
 * that category and then asks AdsHelper to show an interstitial. The list is fixed when the
 * adapter is built, and rows are inflated from item_food and filled by position.
 */
package com.pelsanex.bmicalculator.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pelsanex.bmicalculator.R
import com.pelsanex.bmicalculator.model.CategoryFood
import com.pelsanex.bmicalculator.ui.activities.SubCategoryActivity
import com.pelsanex.framework.ads.AdsHelper

import kotlinx.android.synthetic.main.item_food.view.*

class AdapterCategoryFood(
    private var activity: Activity,
    private var foodList: List<CategoryFood>
) : RecyclerView.Adapter<AdapterCategoryFood.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    // inflate layout item_food.xml
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.item_food, viewGroup, false)
        return ViewHolder(view)
    }

    // add values on food
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val categoryFood = foodList[position]
        viewHolder.itemView.title_food.text = categoryFood.title
        viewHolder.itemView.image_food.setImageResource(categoryFood.imageDrawable)
        // The listener captures this row's category, so a recycled view gets a fresh listener for
        // its current item on every bind.
        viewHolder.itemView.setOnClickListener {
            val intent = Intent(activity, SubCategoryActivity::class.java)
            intent.putExtra("category", categoryFood.category)
            intent.putExtra("title", categoryFood.title)
            // The extras carry the category key, the title and an id string under
            // "onCloseInterstitialId". The interstitial is requested only after startActivity has
            // been called.
            intent.putExtra("onCloseInterstitialId", "onFoodCategoryClose")
            activity.startActivity(intent)
            AdsHelper.showInterstitial(activity, "onFoodCategoryOpen")
        }
    }

    // return size list
    override fun getItemCount(): Int {
        return foodList.size
    }
}
