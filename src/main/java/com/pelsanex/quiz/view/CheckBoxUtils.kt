/*
 * Restyles answer buttons: setCorrect marks one right or wrong, and reset returns it to neutral.
 * Check boxes and radio buttons change their background and left compound drawable, while other
 * buttons change their background and text color.
 */
package com.pelsanex.quiz.view

import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import com.pelsanex.quiz.R

fun Button.setCorrect(correct: Boolean) {
    if (correct) {
        if (this is CheckBox || this is RadioButton) {
            setBackgroundResource(R.drawable.checkbox_question_correct)
            // The zeros leave the top, right and bottom drawables empty.
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_question_button_correct, 0, 0, 0)
        } else {
            setBackgroundResource(R.drawable.button_question_correct)
            setTextColor(resources.getColor(R.color.color_white))
        }
    } else {
        if (this is CheckBox || this is RadioButton) {
            setBackgroundResource(R.drawable.checkbox_question_incorrect)
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_question_button_incorrect, 0, 0, 0)
        } else {
            setBackgroundResource(R.drawable.button_question_incorrect)
            setTextColor(resources.getColor(R.color.color_white))
        }
    }
}
fun Button.reset() {
    // All button kinds share one neutral background.
    setBackgroundResource(R.drawable.checkbox_question)

    if (this is CheckBox || this is RadioButton) {
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkbox_question_button, 0, 0, 0)
    } else {
        setTextColor(resources.getColor(R.color.button_grey))
    }

    // Only check boxes are unchecked here; a radio button keeps its checked state.
    if (this is CheckBox) {
        isChecked = false
    }
}
