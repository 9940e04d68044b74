package com.pelsanex.framework.ui

import android.util.Log
import androidx.appcompat.app.AppCompatActivity

open class PelsaNexActivity : AppCompatActivity() {

    // No analytics service is served here, so an event is written to the log.
    fun logEvent(name: String) {
        Log.i("PelsaNexEvents", name)
    }
}
