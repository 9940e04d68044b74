/*
 * Holds the quiz questions and the player's progress. `initialize` loads every question once from
 * the remote database into per-level lists, then publishes a title and question count for each
 * level through `levels`. When a user is signed in, `initialize` also reconciles the four progress
 * counters between local preferences and that user's remote node. After that it calls each
 * registered listener whose owner is at least started, on the main thread. Each progress setter
 * writes to preferences and also mirrors the value remotely.
 */
package com.pelsanex.quiz.data

import android.content.Context
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.pelsanex.framework.app.PelsaNexApplication
import com.pelsanex.quiz.data.model.Level
import com.pelsanex.quiz.data.model.Question
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object QuizRepository {
	/**
	 * The outer index is the level and the inner list holds its questions. This stays null until
	 * the first load succeeds, so `buildLevels` yields an empty list and `getLevelQuestions`
	 * yields null before then.
	 */
	private var questions: List<List<Question>>? = null
	private val _levels = MutableLiveData<List<Level>>()
	
	val levels: LiveData<List<Level>> get() = _levels
	
	private val prefs = PelsaNexApplication.instance.getSharedPreferences("prefs", Context.MODE_PRIVATE)

	var lastPlayedLevel: Int
		get() = prefs.getInt("lastPlayedLevel", 0)
		set(value) = value.save("lastPlayedLevel")
	
	var lastQuestionCount: Int
		get() = prefs.getInt("lastQuestionCount", 0)
		set(value) = value.save("lastQuestionCount")
	
	var lastCorrectCount: Int
		get() = prefs.getInt("lastCorrectCount", 0)
		set(value) = value.save("lastCorrectCount")
	
	/**
	 * This defaults to 1 when nothing is stored, unlike the other counters, which default to 0.
	 */
	var unlockedLevels: Int
		get() = prefs.getInt("unlockedLevels", 1)
		set(value) = value.save("unlockedLevels")
	
	// Stores the value locally and mirrors it to the signed-in user's remote progress.
	private fun Int.save(key: String) {
		prefs.edit {
			// `this@save` is the Int being stored; plain `this` here is the preferences editor.
			this.putInt(key, this@save)
		}
		// With no signed-in user, the value is kept only locally.
		FirebaseAuth.getInstance().currentUser?.uid?.let {
			FirebaseDatabase.getInstance()
				.getReference("quiz/progresses")
				.child(it)
				.child(key)
				.setValue(this@save)
		}
	}
	
	private val listeners = ArrayList<Pair<LifecycleOwner, () -> Unit>>()
	// A listener is dropped when its owner is destroyed.
	fun registerListener(lifecycleOwner: LifecycleOwner, onUpdate: () -> Unit) =
		listeners.add(lifecycleOwner to onUpdate).also {
			// Removal matches owners by identity and drops every entry for that owner, so all
			// registrations made by that owner go together.
			lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
				if (event == Lifecycle.Event.ON_DESTROY) listeners.removeAll { listener -> listener.first === lifecycleOwner }
			})
		}
	
	fun initialize() {
		FirebaseDatabase.getInstance().getReference("quiz/questions")
			.addListenerForSingleValueEvent(object : ValueEventListener {
				override fun onDataChange(snapshot: DataSnapshot) {
					// Each child of the questions node becomes one level, in snapshot order. The
					// `!!` aborts the load if any child yields null.
					questions = snapshot.children.map { levelSnapshot ->
						levelSnapshot.children.map { it.getValue(Question::class.java)!! }
					}
					// `postValue` is used so the update can be delivered from any thread.
					_levels.postValue(buildLevels())
				}
				
				override fun onCancelled(error: DatabaseError) {
					error.toException().printStackTrace()
					FirebaseCrashlytics.getInstance().recordException(error.toException())
				}
			})
		
		// Progress is synced only for a user signed in at the moment this runs.
		FirebaseAuth.getInstance().currentUser?.uid?.let {
			FirebaseDatabase.getInstance().getReference("quiz/progresses")
				.child(it).addListenerForSingleValueEvent(object : ValueEventListener {
					override fun onDataChange(snapshot: DataSnapshot) {
						// Remote values win; missing remote values are filled from local ones.
						GlobalScope.launch {
							// Assigning through the setter also writes the value back remotely.
							// For example, a remote 3 becomes 3 locally and is then re-sent as 3.
							val lastPlayedLevel = snapshot.child("lastPlayedLevel").getValue(Int::class.java)
							if (lastPlayedLevel != null) {
								QuizRepository.lastPlayedLevel = lastPlayedLevel
							} else {
								// A missing remote value is seeded from the local one, which may
								// be the default, such as 0.
								snapshot.child("lastPlayedLevel").ref.setValue(QuizRepository.lastPlayedLevel)
							}
							
							val lastQuestionCount = snapshot.child("lastQuestionCount").getValue(Int::class.java)
							if (lastQuestionCount != null) {
								QuizRepository.lastQuestionCount = lastQuestionCount
							} else {
								snapshot.child("lastQuestionCount").ref.setValue(QuizRepository.lastQuestionCount)
							}
							
							val lastCorrectCount = snapshot.child("lastCorrectCount").getValue(Int::class.java)
							if (lastCorrectCount != null) {
								QuizRepository.lastCorrectCount = lastCorrectCount
							} else {
								snapshot.child("lastCorrectCount").ref.setValue(QuizRepository.lastCorrectCount)
							}
							
							val unlockedLevels = snapshot.child("unlockedLevels").getValue(Int::class.java)
							if (unlockedLevels != null) {
								QuizRepository.unlockedLevels = unlockedLevels
							} else {
								snapshot.child("unlockedLevels").ref.setValue(QuizRepository.unlockedLevels)
							}
							
							// Listeners run after all four counters are applied. Only owners that
							// are STARTED or RESUMED are called; the others miss this update.
							GlobalScope.launch(Dispatchers.Main) {
								for (listener in listeners) {
									if (listener.first.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
										listener.second()
									}
								}
							}
						}
					}
					
					override fun onCancelled(error: DatabaseError) {
						error.toException().printStackTrace()
						FirebaseCrashlytics.getInstance().recordException(error.toException())
					}
				})
		}
	}
	
	private fun buildLevels(): List<Level> {
		// Levels are numbered from 1, so index 0 with 12 questions gives "Nutrition Level 1" and
		// "12 questions".
		return questions?.mapIndexed { index, level ->
			Level(
				title = "Nutrition Level ${index + 1}",
				subtitle = "${level.size} questions"
			)
		} ?: emptyList()
	}
	
	/**
	 * `level` is zero-based; the result is null when questions are not loaded yet or the index is
	 * out of range.
	 */
	fun getLevelQuestions(level: Int) = questions?.getOrNull(level)
}
