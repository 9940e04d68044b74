/*
 * Runs one quiz level: the zero-based level index arrives in the intent and the level's questions
 * come from QuizRepository. Each question is shown with its correct answer placed on a random one
 * of four radio buttons. Confirming a checked answer updates the counts, stores best-result and
 * unlock progress in the repository, plays a sound and opens a result dialog. The dialog callback
 * or the next button then calls nextQuestion, which opens the finish screen once every question is
 * answered. answeredQuestions doubles as the index of the next question to show.
 */
package com.pelsanex.quiz.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.isVisible
import com.pelsanex.framework.ui.PelsaNexActivity
import com.pelsanex.quiz.R
import com.pelsanex.quiz.data.QuizRepository
import com.pelsanex.quiz.data.model.Question
import com.pelsanex.quiz.utils.Sounds
import com.pelsanex.quiz.view.reset as resetCheckBox
import com.pelsanex.quiz.view.setCorrect
import kotlin.random.Random

class QuestionActivity : PelsaNexActivity() {

    /**
     * Zero-based level index; user-facing text and repository fields use level + 1.
     */
    private var level = 0
    private var correctAnswers = 0
    private var answeredQuestions = 0
    private var correctStreak = 0
    private lateinit var questions: List<Question>

    /**
     * Index 0..3 of the radio button holding the correct answer, redrawn for each question in
     * setQuestion.
     */
    private var correctOption = 0

    /**
     * Moves the progress bar and keeps the streak message at least as wide as the filled part of
     * the bar.
     */
    private fun setAnsweredQuestions(value: Int) {
        findViewById<ProgressBar>(R.id.progress_bar).progress = value
        findViewById<ProgressBar>(R.id.progress_bar).requestLayout()
        findViewById<TextView>(R.id.streak_message_view).measure(0, 0)
        // Width is the larger of the text's own width and bar width × progress / max, e.g. a 400px
        // bar at 3 of 10 gives 120, so an 80px text is stretched to 120.
        findViewById<TextView>(R.id.streak_message_view).layoutParams.width = findViewById<TextView>(R.id.streak_message_view).measuredWidth.coerceAtLeast((findViewById<ProgressBar>(R.id.progress_bar).measuredWidth * findViewById<ProgressBar>(R.id.progress_bar).progress) / findViewById<ProgressBar>(R.id.progress_bar).max)
        findViewById<TextView>(R.id.streak_message_view).invalidate()
        findViewById<ProgressBar>(R.id.progress_bar).requestLayout()
        answeredQuestions = value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question)

        level = intent.getIntExtra("level", 0)
        // The !! throws if the repository has no question list for this level.
        questions = QuizRepository.getLevelQuestions(level)!!
        logEvent("level_${level + 1}_started")

        bindUI()
    }

    private fun bindUI() {
        findViewById<TextView>(R.id.title_view).text = "Nutrition Level ${level + 1}"
        findViewById<ProgressBar>(R.id.progress_bar).max = questions.size
        setAnsweredQuestions(0)

        findViewById<Button>(R.id.button_confirm_single).setOnClickListener {
            // Only the checked button is handled; if none is checked the click does nothing.
            for ((index, radioButton) in listOf(
                findViewById<RadioButton>(R.id.radio_box_answer_one),
                findViewById<RadioButton>(R.id.radio_box_answer_two),
                findViewById<RadioButton>(R.id.radio_box_answer_three),
                findViewById<RadioButton>(R.id.radio_box_answer_four))
                .withIndex())
                if (radioButton.isChecked) {
                    val correct = index == correctOption
                    if (correct) {
                        correctAnswers++
                        correctStreak++
                    } else {
                        correctStreak = 0
                    }
                    // Counted before the repository updates and showResult, which compare
                    // answeredQuestions with questions.size.
                    setAnsweredQuestions(answeredQuestions + 1)

                    // Saved after every answer, so a level left part way keeps its partial count;
                    // a replay of the same level only replaces the record when it beats the stored
                    // correct count.
                    if (QuizRepository.lastPlayedLevel < level + 1) {
                        QuizRepository.lastPlayedLevel = level + 1
                        QuizRepository.lastQuestionCount = questions.size
                        QuizRepository.lastCorrectCount = correctAnswers
                    } else if (QuizRepository.lastPlayedLevel == level + 1) {
                        if (QuizRepository.lastCorrectCount < correctAnswers) {
                            QuizRepository.lastQuestionCount = questions.size
                            QuizRepository.lastCorrectCount = correctAnswers
                        }
                    }

                    if (QuizRepository.unlockedLevels < level + 2) {
                        // Pass mark is 80% of the whole level, e.g. 8 of 10 gives 0.8 and unlocks
                        // level + 2 (the next level in one-based terms).
                        if (correctAnswers.toFloat() / questions.size >= 0.8)
                            QuizRepository.unlockedLevels = level + 2
                    }

                    showResult(correct)
                    radioButton.setCorrect(correct)
                    for (button in listOf(
                        findViewById<RadioButton>(R.id.radio_box_answer_one),
                        findViewById<RadioButton>(R.id.radio_box_answer_two),
                        findViewById<RadioButton>(R.id.radio_box_answer_three),
                        findViewById<RadioButton>(R.id.radio_box_answer_four))) {
                        // Locks every option so the answer cannot be changed after confirming.
                        button.isEnabled = false
                    }
                }
        }

        findViewById<ImageView>(R.id.back_button).setOnClickListener {
            finish()
        }

        nextQuestion()
    }

    private fun reset() {
        findViewById<Button>(R.id.next_button).visibility = View.GONE
        // Clears the group's selection before re-enabling, so a new question starts with nothing
        // checked.
        findViewById<RadioGroup>(R.id.radio_group).clearCheck()

        for (radioButton in listOf(
            findViewById<RadioButton>(R.id.radio_box_answer_one),
            findViewById<RadioButton>(R.id.radio_box_answer_two),
            findViewById<RadioButton>(R.id.radio_box_answer_three),
            findViewById<RadioButton>(R.id.radio_box_answer_four))) {
            radioButton.resetCheckBox()
            radioButton.isEnabled = true
        }
    }

    private fun nextQuestion() {
        // Reached only after the last answer has been counted, since answeredQuestions is then
        // equal to the list size.
        if (answeredQuestions == questions.size) {
            val intent = Intent(this, FinishedLessonActivity::class.java)
            intent.putExtra("level", level + 1)
            intent.putExtra("score", correctAnswers)
            intent.putExtra("questionCount", questions.size)
            startActivity(intent)
            logEvent("level_${level + 1}_completed")
            // Same 80% rule as the unlock check in the confirm handler.
            if (correctAnswers.toFloat() / questions.size >= 0.8) {
                logEvent("level_${level + 1}_passed")
            }
            finish()
        } else {
            setQuestion(questions[answeredQuestions])

            findViewById<Button>(R.id.button_confirm_single).visibility = View.VISIBLE
            findViewById<Button>(R.id.next_button).visibility = View.GONE
        }
    }

    private fun setQuestion(question: Question) {
        reset()

        findViewById<TextView>(R.id.question_text).text = question.question
        // Picks the slot for the correct answer before the wrong answers are placed.
        correctOption = Random.nextInt(4)

        val answers = mutableListOf(question.answerOne, question.answerTwo, question.answerThree)
        answers.shuffle()

        // Inserting into the three shuffled wrong answers yields four; e.g. slot 1 with [b, c, a]
        // gives [b, correct, c, a], and slot 3 appends.
        answers.add(correctOption, question.correctAnswer)

        for ((answer, radioButton) in answers.zip(listOf(
            findViewById<RadioButton>(R.id.radio_box_answer_one),
            findViewById<RadioButton>(R.id.radio_box_answer_two),
            findViewById<RadioButton>(R.id.radio_box_answer_three),
            findViewById<RadioButton>(R.id.radio_box_answer_four)))) {
            // A null or blank answer hides its button.
            radioButton.text = answer
            radioButton.isVisible = answer != null && answer.isNotBlank()
        }
    }

    private fun showResult(correct: Boolean) {
        // Every third consecutive correct answer (streak 3, 6, …) plays the bonus sound instead of
        // the normal one.
        if (correctStreak > 0 && correctStreak % 3 == 0)
            with(Sounds) { playBonusSound() }
        else
            with(Sounds) { playAnsweredQuestionSound(correct) }

        // The flag tells the dialog whether more questions remain; dismissing it advances the
        // quiz.
        AnswerDialog(this, correct, answeredQuestions != questions.size).show {
            nextQuestion()
        }

        findViewById<Button>(R.id.button_confirm_single).visibility = View.GONE
        findViewById<Button>(R.id.next_button).visibility = View.VISIBLE
        // The label switches to finishing the lesson once the last question has been answered.
        findViewById<Button>(R.id.next_button).setText(if (answeredQuestions != questions.size) R.string.next_question else R.string.finish_lesson)

        findViewById<Button>(R.id.next_button).setOnClickListener {
            nextQuestion()
        }
    }
}
