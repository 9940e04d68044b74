/*
 * Tests the quiz inside the main activity: the level list, playing levels in QuestionActivity,
 * scoring and unlocking, answer sounds, the rewarded unlock, progress mirrored to the in-memory
 * database stub, and reporting of load failures. QuizRepository is one object for the whole run
 * and the database stub is one lazily built instance, so setUp and tearDown put back what the
 * tests change. play answers every question of a level through its radio buttons and dialogs and
 * returns the intent that follows. until polls the main looper for results the database stub
 * delivers later.
 */
package com.pelsanex.quiz

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.pelsanex.bmicalculator.ui.activities.MainActivity
import com.pelsanex.bmicalculator.visibleTexts
import com.pelsanex.quiz.data.QuizRepository
import com.pelsanex.quiz.ui.FinishedLessonActivity
import com.pelsanex.quiz.ui.QuestionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QuizTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A new list for each test, because JUnit makes a new instance per test method; it holds each
     * source given to a media player, in order.
     */
    private val sounds = ArrayList<DataSource>()

    @Before
    fun setUp() {
        // The repository is one object for the whole run: begin with no progress.
        QuizRepository.unlockedLevels = 1
        QuizRepository.lastPlayedLevel = 0
        QuizRepository.lastQuestionCount = 0
        QuizRepository.lastCorrectCount = 0
        // Every source gets a 100 ms duration and no preparation delay, and is recorded in sounds.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            sounds.add(source)
            ShadowMediaPlayer.MediaInfo(100, 0)
        }
    }

    @After
    fun tearDown() {
        FirebaseAuth.getInstance().currentUser = null
        FirebaseDatabase.getInstance().goOnline()
        // Setting null removes the node, so the extra level written in one test is gone for the
        // next.
        FirebaseDatabase.getInstance().getReference("quiz/questions/level4").setValue(null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Tries up to 500 times and drains the main looper before each check. It sleeps 10 ms between
     * tries and throws if the condition is never met.
     */
    private fun until(condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }

    /**
     * Set by quizTab; the unlock test reads it later to pause and resume the same activity.
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun quizTab(): Pair<MainActivity, RecyclerView> {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Tab index 3 is Quiz.
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
        idle()
        return main to main.findViewById(R.id.recycle_view_level)
    }

    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    // Answers every question of the level, right where `right` holds its index; the results intent.
    private fun play(question: QuestionActivity, level: Int, right: Set<Int>): Intent {
        val questions = QuizRepository.getLevelQuestions(level)!!
        val answers = listOf(R.id.radio_box_answer_one, R.id.radio_box_answer_two, R.id.radio_box_answer_three, R.id.radio_box_answer_four)
            .map { question.findViewById<RadioButton>(it) }
        for ((index, expected) in questions.withIndex()) {
            assertEquals(expected.question, question.findViewById<TextView>(R.id.question_text).text.toString())
            assertEquals(
                listOfNotNull(expected.correctAnswer, expected.answerOne, expected.answerTwo, expected.answerThree).sorted(),
                answers.filter { it.isShown }.map { it.text.toString() }.sorted()
            )
            question.findViewById<View>(R.id.button_confirm_single).performClick()
            // Confirming before choosing an answer must not show the answer dialog.
            assertEquals(null, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })

            // Picks the button with the correct answer when this index is in right, and otherwise
            // the first button whose text differs.
            answers.first { (it.text == expected.correctAnswer) == (index in right) }.performClick()
            question.findViewById<View>(R.id.button_confirm_single).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The animation in the dialog is visible exactly when the chosen answer was right.
            assertEquals(index in right, dialog.findViewById<View>(R.id.anim_answer_true).visibility == View.VISIBLE)
            dialog.findViewById<View>(R.id.next_button).performClick()
        }
        // After the last question's Next the activity finishes and the started intent leads to the
        // results.
        assertTrue(question.isFinishing)
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun levelsShowFromTheQuestionStore() {
        val (main, levels) = quizTab()
        assertTrue(visibleTexts(main.findViewById(R.id.quiz_page)).contains("Hi Player,"))
        assertEquals(3, levels.adapter!!.itemCount)
        for (i in 0 until 3) {
            // Each level row begins with its 1-based name and a count of five questions.
            assertEquals(listOf("Nutrition Level ${i + 1}", "5 questions"), visibleTexts(levels.row(i)).take(2))
        }
        assertTrue(!levels.row(0).shown(R.id.level_photo_lock_icon) && !levels.row(0).shown(R.id.unlock_button))
        // Only the level after the unlocked one offers an unlock button; level 3 shows the lock
        // alone.
        assertTrue(levels.row(1).shown(R.id.level_photo_lock_icon) && levels.row(1).shown(R.id.unlock_button))
        assertTrue(levels.row(2).shown(R.id.level_photo_lock_icon) && !levels.row(2).shown(R.id.unlock_button))
        assertTrue(!main.findViewById<View>(R.id.card_view_last_level).isShown)
    }

    @Test
    fun playingALevelScoresItAndEightyPercentUnlocksTheNext() {
        val (main, levels) = quizTab()
        levels.row(0).performClick()
        val question = Robolectric.buildActivity(QuestionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // 3 of 5 right is 60 %, below the 80 % needed, so unlockedLevels stays 1.
        val results = play(question, 0, setOf(0, 1, 2))
        assertEquals(FinishedLessonActivity::class.java.name, results.component!!.className)
        assertEquals(1, QuizRepository.unlockedLevels)
        val finished = Robolectric.buildActivity(FinishedLessonActivity::class.java, results).setup().get()
        assertEquals(listOf("Nutrition Level 1", "3/5", "Back to levels"), visibleTexts(finished.window.decorView))

        val again = Robolectric.buildActivity(QuestionActivity::class.java, Intent(app, QuestionActivity::class.java).putExtra("level", 0)).setup().get()
        // 4 of 5 right is 80 %, which unlocks the second level.
        play(again, 0, setOf(0, 1, 2, 4))
        assertEquals(2, QuizRepository.unlockedLevels)
        // Each play logs started and completed, and passed is logged only for the 80 % run; event
        // names count levels from 1, while the intent extra counts from 0.
        assertEquals(
            listOf("level_1_started", "level_1_completed", "level_1_started", "level_1_completed", "level_1_passed"),
            ShadowLog.getLogsForTag("PelsaNexEvents").map { it.msg }
        )

        // Pausing and resuming makes the main screen show the latest run, 4 of 5 on level 1, and
        // the second level open.
        controller.pause().resume()
        idle()
        assertTrue(main.findViewById<View>(R.id.card_view_last_level).isShown)
        assertEquals(listOf("Level 1", "4", "/5"), visibleTexts(main.findViewById(R.id.card_view_last_level)).take(3))
        assertTrue(!levels.row(1).shown(R.id.level_photo_lock_icon))
    }

    @Test
    fun answersPlayTheirSoundsWithABonusOnEveryThirdRightInARow() {
        // Loads the questions; idle lets the database stub deliver its posted read.
        QuizRepository.initialize()
        idle()
        val (correct, wrong, bonus) = listOf(R.raw.correct, R.raw.wrong, R.raw.bonus)
            .map { DataSource.toDataSource("android.resource://${app.packageName}/$it") }
        val players = ArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
        val question = Robolectric.buildActivity(QuestionActivity::class.java, Intent(app, QuestionActivity::class.java).putExtra("level", 1)).setup().get()
        play(question, 1, setOf(0, 1, 2, 4))
        // With right answers at 0, 1, 2 and 4: two correct sounds, then the bonus in place of the
        // third right in a row, then the wrong sound, then the correct sound once the streak
        // starts again.
        assertEquals(listOf(correct, correct, bonus, wrong, correct), sounds)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After a second of looper time every player is in END, so each was released once its 100
        // ms sound had played.
        assertEquals(List(5) { ShadowMediaPlayer.State.END }, players.map { it.state })
    }

    @Test
    fun aQuestionWithFewerAnswersShowsOnlyItsOwn() {
        val full = mapOf("question" to "Q1", "correctAnswer" to "A", "answerOne" to "B", "answerTwo" to "C", "answerThree" to "D")
        FirebaseDatabase.getInstance().getReference("quiz/questions/level4")
            .setValue(mapOf("q1" to full, "q2" to mapOf("question" to "Q2", "correctAnswer" to "E", "answerOne" to "F", "answerTwo" to "G")))
        QuizRepository.initialize()
        idle()
        val question = Robolectric.buildActivity(QuestionActivity::class.java, Intent(app, QuestionActivity::class.java).putExtra("level", 3)).setup().get()
        // play checks that the second question shows only its three answers.
        play(question, 3, setOf(0, 1))
    }

    @Test
    fun rewardedAdUnlocksAndOpensTheNextLevel() {
        val (_, levels) = quizTab()
        levels.row(1).findViewById<View>(R.id.unlock_button).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The AdsHelper stub runs the reward callback at once, so the level unlocks and opens
        // without waiting.
        dialog.findViewById<View>(R.id.unlock_button).performClick()
        assertEquals(2, QuizRepository.unlockedLevels)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(QuestionActivity::class.java.name, opened.component!!.className)
        // The opened level is index 1, the level that was just unlocked.
        assertEquals(1, opened.getIntExtra("level", -1))
    }

    @Test
    fun signedInProgressIsMirroredAndRemoteValuesWin() {
        // A signed-in user on the auth stub makes the greeting use the display name and puts
        // progress under the user's uid.
        FirebaseAuth.getInstance().currentUser = FirebaseUser("user-1", "Ann")
        val (main, _) = quizTab()
        assertTrue(visibleTexts(main.findViewById(R.id.quiz_page)).contains("Hi Ann,"))
        val progress = FirebaseDatabase.getInstance().getReference("quiz/progresses/user-1")
        val question = Robolectric.buildActivity(QuestionActivity::class.java, Intent(app, QuestionActivity::class.java).putExtra("level", 0)).setup().get()
        // All five right unlocks the second level and leaves lastCorrectCount at 5.
        play(question, 0, setOf(0, 1, 2, 3, 4))
        var remote: DataSnapshot? = null
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { remote = snapshot }
            // Throwing here makes a cancelled read fail the test rather than leave remote null.
            override fun onCancelled(error: DatabaseError) = throw error.toException()
        }
        progress.addListenerForSingleValueEvent(listener)
        // The stub answers on a later main-looper post, so the test polls for the answer.
        until { remote != null }
        assertEquals(2, remote!!.child("unlockedLevels").getValue(Int::class.java))
        assertEquals(5, remote!!.child("lastCorrectCount").getValue(Int::class.java))

        // The server now holds 3 and no lastCorrectCount. After initialize the repository takes 3,
        // and its own 5 must be written back for the missing field.
        progress.child("unlockedLevels").setValue(3)
        progress.child("lastCorrectCount").setValue(null)
        QuizRepository.initialize()
        until { QuizRepository.unlockedLevels == 3 }
        remote = null
        progress.addListenerForSingleValueEvent(listener)
        until { remote?.child("lastCorrectCount")?.getValue(Int::class.java) == 5 }
    }

    @Test
    fun loadFailuresAreReportedToCrashReporting() {
        // Offline, the stub cancels every read, so the load fails.
        FirebaseDatabase.getInstance().goOffline()
        QuizRepository.initialize()
        idle()
        // Exactly one failure reaches the Crashlytics stub, which logs this message under its tag;
        // tearDown goes back online.
        assertEquals(listOf("recorded exception"), ShadowLog.getLogsForTag("FirebaseCrashlytics").map { it.msg })
    }
}
