/*
 * Small helpers for density scaling, hiding the soft keyboard and finding the Activity behind a
 * context.
 */
package com.pelsanex.framework.utils

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.inputmethod.InputMethodManager

object Utils {
    /**
     * Multiplies by density without rounding, so 1.5 dp at density 2 gives 3.0 px.
     */
    fun toPx(dp: Float, context: Context): Float = dp * context.resources.displayMetrics.density

    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // currentFocus can be null, and in that case a new unattached View supplies the token.
        imm.hideSoftInputFromWindow((activity.currentFocus ?: View(activity)).windowToken, 0)
    }

    // The Activity behind a context, unwrapping ContextWrappers; null when there is none.
    fun getActivity(context: Context): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }
}
