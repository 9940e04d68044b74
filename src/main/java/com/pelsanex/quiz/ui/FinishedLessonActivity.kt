package com.pelsanex.quiz.ui

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.pelsanex.framework.ui.PelsaNexActivity
import com.pelsanex.quiz.R

/**
 * The results of a level: its number (one-based) and the score out of the question count.
 */
class FinishedLessonActivity : PelsaNexActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finished_lesson)
        findViewById<TextView>(R.id.finished_level).text = "Nutrition Level ${intent.getIntExtra("level", 1)}"
        findViewById<TextView>(R.id.finished_score).text =
            "${intent.getIntExtra("score", 0)}/${intent.getIntExtra("questionCount", 0)}"
        // QuestionActivity has finished itself, so this leads back to the levels.
        findViewById<Button>(R.id.back_to_levels).setOnClickListener { finish() }
    }
}
