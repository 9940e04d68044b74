/*
 * Shows the quiz home screen: a two-column grid of levels fed by QuizRepository.levels and a card
 * summarising the last played level. The card and the adapter's unlocked count are refreshed from
 * repository values on resume and whenever the repository listener fires, both tied to the view
 * lifecycle. setName fills the greeting label.
 */
package com.pelsanex.quiz.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.pelsanex.framework.ui.PelsaNexFragment
import com.pelsanex.quiz.R
import com.pelsanex.quiz.data.QuizRepository
import com.pelsanex.quiz.view.MaxableProgressBar
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView

class QuizFragment : PelsaNexFragment() {
    /**
     * Created in onViewCreated, so it exists before setupUI attaches it to the list.
     */
    private lateinit var adapter: AdapterLevelOpen

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_quiz, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = AdapterLevelOpen(requireActivity())
        setupUI()
        // Registered against the view lifecycle owner so the refresh stops with the view.
        QuizRepository.registerListener(viewLifecycleOwner) {
            updateData()
        }
    }

    private fun setupUI() {
        requireView().findViewById<RecyclerView>(R.id.recycle_view_level).layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.recycle_view_level).adapter = adapter
        // Each new level list replaces the adapter data wholesale and redraws the grid.
        QuizRepository.levels.observe(viewLifecycleOwner) {
            adapter.levelList = it
            adapter.notifyDataSetChanged()
        }
    }

    fun setName(name: String?) {
        // A null name falls back to "Player".
        requireView().findViewById<MaterialTextView>(R.id.label_name)?.text = "Hi ${name ?: "Player"},"
    }

    override fun onResume() {
        super.onResume()
        updateData()
    }

    private fun updateData() {
        val lastPlayedLevel = QuizRepository.lastPlayedLevel
        val count = QuizRepository.lastQuestionCount
        val correct = QuizRepository.lastCorrectCount
        val unlockedLevels = QuizRepository.unlockedLevels

        // Zero means no level has been recorded yet, so the summary card is hidden.
        if (lastPlayedLevel == 0) {
            requireView().findViewById<MaterialCardView>(R.id.card_view_last_level).visibility = View.GONE
        } else {
            requireView().findViewById<MaterialTextView>(R.id.question_level).text =  "Level $lastPlayedLevel"
            requireView().findViewById<MaterialCardView>(R.id.card_view_last_level).visibility = View.VISIBLE
            requireView().findViewById<MaxableProgressBar>(R.id.level_success).max = count
            requireView().findViewById<MaxableProgressBar>(R.id.level_success).progress = correct
            requireView().findViewById<MaterialTextView>(R.id.question_count).text = "/$count"
            requireView().findViewById<MaterialTextView>(R.id.number_correct).text = "$correct"
            // The notice is shown while the stored result is below 80%, e.g. 7 of 10 shows it and
            // 8 of 10 hides it.
            requireView().findViewById<MaterialTextView>(R.id.level_notice).visibility = if (correct.toFloat() / count >= 0.8) View.GONE else View.VISIBLE
        }
        // Set on every refresh so the grid can reflect newly unlocked levels.
        adapter.unlockedLevels = unlockedLevels
        adapter.notifyDataSetChanged()
    }
}
