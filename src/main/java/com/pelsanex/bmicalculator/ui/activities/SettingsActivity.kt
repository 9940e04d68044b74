/*
 * Shows a switch that reads and writes the quiz sound setting through Sounds.
 */
package com.pelsanex.bmicalculator.ui.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelsanex.bmicalculator.R
import com.pelsanex.quiz.utils.Sounds
import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Set before the listener is attached, so the initial value is not written back.
        sounds_switch.isChecked = Sounds.getSoundsEnabled(this)
        sounds_switch.setOnCheckedChangeListener { _, isChecked -> Sounds.setSoundsEnabled(this, isChecked) }
    }
}
