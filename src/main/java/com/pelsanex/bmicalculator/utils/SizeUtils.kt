/*
 * Converts dp and sp to whole pixels for the current display; toInt truncates, so 12.6 px becomes
 * 12.
 */
package com.pelsanex.bmicalculator.utils

import android.content.Context
import android.util.TypedValue

object SizeUtils {
    fun dp2px(context: Context, dp: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics
    ).toInt()

    fun sp2px(context: Context, sp: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), context.resources.displayMetrics
    ).toInt()
}
