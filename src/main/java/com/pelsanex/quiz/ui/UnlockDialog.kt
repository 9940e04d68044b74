/*
 * Shows a custom unlock prompt over the given activity. The cancel button only closes it, while
 * the unlock button requests a rewarded ad whose callback adds one to the repository's unlocked
 * level count and then runs the caller's callback. The view and builder are created once per
 * instance and are reused by each call to show.
 */
package com.pelsanex.quiz.ui

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.pelsanex.framework.ads.AdsHelper
import com.pelsanex.quiz.R
import com.pelsanex.quiz.data.QuizRepository
import com.google.android.material.button.MaterialButton

class UnlockDialog(private val activity: Activity) {

    private val dialogView = LayoutInflater.from(activity)
        .inflate(R.layout.dialog_unlock, null).apply {
            background = ResourcesCompat.getDrawable(
                resources,
                R.drawable.background_dialog,
                context.theme
            )
        }

    private val dialogBuilder = AlertDialog.Builder(activity).apply {
        setView(dialogView)
    }

    fun show(onLevelUnlocked: () -> Unit) {
        val dialog = dialogBuilder.show()

        // A transparent window lets the background drawable set on the inflated view define the
        // dialog's visible shape.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialogView.findViewById<MaterialButton>(R.id.cancel_button).setOnClickListener {
            dialog.dismiss()
        }

        dialogView.findViewById<MaterialButton>(R.id.unlock_button).setOnClickListener {
            // A level is unlocked only once the rewarded ad has been watched
            AdsHelper.showRewardedAd(activity) {
                QuizRepository.unlockedLevels += 1
                onLevelUnlocked()
            }

            // The dialog closes as soon as the ad is requested, so the level count changes later,
            // inside the ad callback.
            dialog.dismiss()
        }
    }
}
