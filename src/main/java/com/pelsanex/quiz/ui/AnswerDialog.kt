/*
 * Builds an answer-feedback dialog whose look is fixed at construction. The correct flag picks
 * which Lottie animation is visible and which background drawable is used, and hasNext picks the
 * button label. Calling show displays the dialog with a transparent window background and wires
 * the next button to run the caller's callback before dismissing.
 */
package com.pelsanex.quiz.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View

import androidx.core.content.res.ResourcesCompat

import com.airbnb.lottie.LottieAnimationView
import com.pelsanex.quiz.R
import com.google.android.material.button.MaterialButton

class AnswerDialog(context: Context, correct: Boolean, hasNext: Boolean) {

    private val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_answer, null)
    private val dialogBuilder = AlertDialog.Builder(context).apply {
        setView(dialogView)
    }

    init {
        dialogView.findViewById<LottieAnimationView>(R.id.anim_answer_true).apply {
            // INVISIBLE rather than GONE keeps the hidden animation's space in the layout.
            visibility = if (correct) View.VISIBLE else View.INVISIBLE
        }
        dialogView.findViewById<LottieAnimationView>(R.id.anim_answer_false).apply {
            visibility = if (correct) View.INVISIBLE else View.VISIBLE
        }

        dialogView.background = ResourcesCompat.getDrawable(
            dialogView.resources,
            if (correct) R.drawable.background_true else R.drawable.background_false,
            context.theme
        )

        dialogView.findViewById<MaterialButton>(R.id.next_button).apply {
            setText(if (hasNext) R.string.next_question else R.string.finish_lesson)
        }
    }

    fun show(onNext: () -> Unit) {
        val dialog = dialogBuilder.show()
        dialog.apply {
            // window!! throws if the shown dialog has no window; the transparent color lets only
            // the inflated view's own background show.
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialogView.findViewById<MaterialButton>(R.id.next_button).setOnClickListener {
            onNext()
            dialog.dismiss()
        }
    }
}
