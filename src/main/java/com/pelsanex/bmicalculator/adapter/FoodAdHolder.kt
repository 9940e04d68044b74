/*
 * Supplies the ad rows for a NativeAdsWrapperAdapter. onCreateViewHolder builds a full-width
 * TextView with 12 dp padding on every side, and onBindViewHolder fills it with a fixed sponsored
 * label.
 */
package com.pelsanex.bmicalculator.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelsanex.bmicalculator.utils.SizeUtils
import com.pelsanex.framework.ads.NativeAdHolder

/**
 * The food table's ad row: a plain row that says it is an ad.
 */
class FoodAdHolder : NativeAdHolder() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val row = TextView(parent.context)
        val padding = SizeUtils.dp2px(parent.context, 12)
        row.setPadding(padding, padding, padding, padding)
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return ViewHolder(row)
    }

    /**
     * The cast holds because ad rows come only from onCreateViewHolder above, which always makes a
     * TextView.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder) {
        (holder.itemView as TextView).text = "Ad \u00B7 Sponsored"
    }
}
