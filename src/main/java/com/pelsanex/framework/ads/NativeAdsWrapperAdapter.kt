package com.pelsanex.framework.ads

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Makes and fills the ad rows of a NativeAdsWrapperAdapter.
 */
abstract class NativeAdHolder {
    abstract fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder
    abstract fun onBindViewHolder(holder: RecyclerView.ViewHolder)
}

/**
 * Shows the wrapped adapter's rows with one ad row after every `interval` of them, and passes the
 * wrapped adapter's changes on. With interval 5: rows 0-4 are items 0-4, row 5 is an ad, row 6 is
 * item 5.
 */
class NativeAdsWrapperAdapter(
    private val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
    private val interval: Int,
    private val holder: NativeAdHolder
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val AD_VIEW_TYPE = Int.MIN_VALUE
    }

    init {
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = notifyDataSetChanged()
        })
    }

    private fun isAd(position: Int) = (position + 1) % (interval + 1) == 0

    private fun itemPosition(position: Int) = position - position / (interval + 1)

    override fun getItemCount() = adapter.itemCount + adapter.itemCount / interval

    override fun getItemViewType(position: Int) =
        if (isAd(position)) AD_VIEW_TYPE else adapter.getItemViewType(itemPosition(position))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        if (viewType == AD_VIEW_TYPE) holder.onCreateViewHolder(parent) else adapter.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) =
        if (isAd(position)) holder.onBindViewHolder(viewHolder) else adapter.onBindViewHolder(viewHolder, itemPosition(position))
}
