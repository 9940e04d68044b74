/*
 * Builds one equal-width TextView per option name and keeps the chosen index and direction,
 * passing both to the listener after each tap. setSorts must come before any tap, because select
 * reads the child views by the names' indexes.
 */
package com.pelsanex.bmicalculator.ui.views

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A row of sort options. Tapping an option selects it ascending; tapping the selected one again
 * flips its direction. The selected option shows bold with an arrow for its direction.
 */
class SortView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private var names: List<String> = emptyList()

    /**
     * -1 means nothing is chosen yet, so the first tap on any option differs from it and sorts
     * ascending.
     */
    private var selected = -1

    private var ascending = true

    private var onSortChanged: ((Int, Boolean) -> Unit)? = null

    fun setSorts(names: List<String>, styleRes: Int) {
        this.names = names
        removeAllViews()
        names.forEachIndexed { index, name ->
            val option = TextView(context, null, 0, styleRes)
            option.text = name
            option.setOnClickListener { select(index) }
            addView(option, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    fun setOnSortChangedListener(listener: (Int, Boolean) -> Unit) {
        onSortChanged = listener
    }

    private fun select(index: Int) {
        // For example, tapping option 2 while 0 is selected gives ascending, tapping 2 again gives
        // descending, and a third tap gives ascending again.
        ascending = index != selected || !ascending
        selected = index
        names.forEachIndexed { i, name ->
            val option = getChildAt(i) as TextView
            option.text = if (i == selected) name + if (ascending) " \u25B2" else " \u25BC" else name
            option.setTypeface(null, if (i == selected) Typeface.BOLD else Typeface.NORMAL)
        }
        onSortChanged?.invoke(index, ascending)
    }
}
