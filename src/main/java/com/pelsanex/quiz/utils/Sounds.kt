/*
 * Keeps a sound on/off flag in the "prefs" shared preferences and plays short raw clips only while
 * that flag is on, which it is by default until set.
 */
package com.pelsanex.quiz.utils

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.media.MediaPlayer
import com.pelsanex.quiz.R

object Sounds {
    private const val SOUNDS_PROPERTY = "soundsEnabled"

    fun getSoundsEnabled(context: Context): Boolean {
        return context.getSharedPreferences("prefs", MODE_PRIVATE).getBoolean(SOUNDS_PROPERTY, true)
    }

    fun setSoundsEnabled(context: Context, enabled: Boolean) {
        val editor = context.getSharedPreferences("prefs", MODE_PRIVATE).edit()
        editor.putBoolean(SOUNDS_PROPERTY, enabled)
        // apply commits the change to disk in the background without blocking the caller.
        editor.apply()
    }

    fun Context.playAnsweredQuestionSound(correct: Boolean) {
        if (getSoundsEnabled(this)) {
            val id = if (correct) R.raw.correct else R.raw.wrong
            // Each play creates its own player and releases it when the clip finishes.
            MediaPlayer.create(this, id).apply { setOnCompletionListener { it.release() } }.start()
        }
    }

    fun Context.playBonusSound() {
        if (getSoundsEnabled(this)) {
            MediaPlayer.create(this, R.raw.bonus).apply { setOnCompletionListener { it.release() } }.start()
        }
    }
}
