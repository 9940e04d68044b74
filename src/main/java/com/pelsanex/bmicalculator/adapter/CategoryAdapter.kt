/*
 * Lists BMI categories with their ranges and highlights the row whose range contains currentBmi. A
 * null minBMI or maxBMI marks an open-ended range, both in the label and in the match test. The
 * highlight colour comes from comparing currentBmi with the category whose text contains "normal":
 * blue below that range, red above it and green inside it.
 */
package com.pelsanex.bmicalculator.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.pelsanex.bmicalculator.R
import com.pelsanex.bmicalculator.model.Category

import kotlinx.android.synthetic.main.item_category.view.*

class CategoryAdapter(
    private val context: Context
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    var items: List<Category> = emptyList()
    // With the default 0, a row matches only if its lower bound is null or negative.
    var currentBmi: Float = 0f

    inner class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CategoryViewHolder {
        val itemView = LayoutInflater
            .from(context)
            .inflate(R.layout.item_category, viewGroup, false)
        return CategoryViewHolder(itemView)
    }

    // Both branches set the background and both text colours, so a recycled view that was
    // highlighted never keeps its old look.
    override fun onBindViewHolder(categoryViewHolder: CategoryViewHolder, position: Int) {
        val category: Category = items[position]
        categoryViewHolder.itemView.name_category.text = category.text
        // A null lower bound gives "< max", a null upper bound gives "> min", and otherwise both
        // values are joined by " - ". At least one bound must be non-null, since the first branch
        // unwraps maxBMI.
        categoryViewHolder.itemView.value_category.text =
            if (category.minBMI == null) {
                "< " + category.maxBMI!!
            } else if (category.maxBMI == null){
                "> " + category.minBMI!!
            } else {
                category.minBMI!!.toString()+" - "+category.maxBMI!!
            }
        // The lower bound is exclusive and the upper bound inclusive. A BMI exactly on a shared
        // boundary, such as 25 between ranges ending and starting at 25, lights only the lower
        // row.
        if (
            (category.minBMI == null || currentBmi > category.minBMI!!) &&
            (category.maxBMI == null || currentBmi <= category.maxBMI!!)
        ) {
            // set normal category color
            val normalCategory = items.find {
                // Matching is case-insensitive, and the first row whose text contains "normal" is
                // used. If no such row exists, the !! throws.
                it.text.contains("normal", true)
            }!!

            // The colour depends on the normal row, not on the matched row, so the normal row
            // needs both bounds set.
            categoryViewHolder.itemView.setBackgroundResource(
                when {
                    // With a normal range of 18.5 to 25, a BMI of 17 gives blue, 27 gives red, and
                    // 22 or exactly 25 gives green.
                    currentBmi < normalCategory.minBMI!! -> R.color.colorBlue
                    currentBmi > normalCategory.maxBMI!! -> R.color.colorRed
                    else -> R.color.colorGreen
                }
            )

            // make fonts color white
            categoryViewHolder.itemView.name_category.setTextColor(
                ContextCompat.getColor(context, R.color.color_white)
            )
            categoryViewHolder.itemView.value_category.setTextColor(
                ContextCompat.getColor(context, R.color.color_white)
            )
        } else {

            // clear category color
            categoryViewHolder.itemView.setBackgroundColor(Color.TRANSPARENT)

            // clear font color
            categoryViewHolder.itemView.name_category.setTextColor(
                ContextCompat.getColor(context, android.R.color.tab_indicator_text)
            )
            categoryViewHolder.itemView.value_category.setTextColor(
                ContextCompat.getColor(context, android.R.color.tab_indicator_text)
            )
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
