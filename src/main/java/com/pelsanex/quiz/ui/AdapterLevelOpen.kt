/*
 * Binds a list of levels into RecyclerView cards, treating positions below unlockedLevels as open
 * and the rest as locked. Both fields are read on every bind, so the caller sets them before items
 * are bound or rebound. Tapping an open card starts QuestionActivity with its position as the
 * "level" extra. The unlock button, visible only on the first locked card, opens UnlockDialog, and
 * the dialog's callback starts QuestionActivity with a level taken from QuizRepository.
 */
package com.pelsanex.quiz.ui

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.pelsanex.framework.utils.Utils
import com.pelsanex.quiz.R
import com.pelsanex.quiz.data.QuizRepository
import com.pelsanex.quiz.data.model.Level
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView

class AdapterLevelOpen(private var activity: Activity) : RecyclerView.Adapter<AdapterLevelOpen.ViewHolder>() {

    var levelList: List<Level> = listOf()
    /**
     * Open levels count from the start of the list: with 3, positions 0 to 2 are open and position
     * 3 shows the unlock button.
     */
    var unlockedLevels: Int = 1

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int = levelList.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.item_level_open, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val level = levelList[position]
        val isUnlocked = position < unlockedLevels


        holder.itemView.findViewById<ImageView>(R.id.level_photo_lock_icon).visibility = if (isUnlocked) View.GONE else View.VISIBLE
        holder.itemView.findViewById<ImageView>(R.id.level_photo_disabled).visibility = if (isUnlocked) View.GONE else View.VISIBLE

        // Set visibility for unlock button based on position
        holder.itemView.findViewById<Button>(R.id.unlock_button).visibility =
            if (position == unlockedLevels) View.VISIBLE else View.GONE

        // Set titles and question number

        holder.itemView.findViewById<MaterialTextView>(R.id.title_level).text = level.title
        holder.itemView.findViewById<MaterialTextView>(R.id.question_number_level).text = level.subtitle

        // OnClickListener for unlocked levels
        if (isUnlocked) {
            holder.itemView.setOnClickListener {
                val intent = Intent(activity, QuestionActivity::class.java)
                intent.putExtra("level", position)
                activity.startActivity(intent)
            }
        } else {
            // Cleared so that a recycled holder does not keep the listener from an open level it
            // showed earlier.
            holder.itemView.setOnClickListener(null)
        }

        // OnClickListener for unlock button
        holder.itemView.findViewById<Button>(R.id.unlock_button).setOnClickListener {
            val dialog = UnlockDialog(activity)
            dialog.show {
                val intent = Intent(activity, QuestionActivity::class.java)
                // Reads the repository's count when the callback runs, not this adapter's field or
                // position, and opens index count minus one.
                intent.putExtra("level", QuizRepository.unlockedLevels - 1)
                activity.startActivity(intent)
            }
        }

        // Set layout parameters for each item
        val cardView = holder.itemView.findViewById<MaterialCardView>(R.id.card_view_level)
        val layoutParams = cardView.layoutParams as ViewGroup.MarginLayoutParams
        // Position 1 gets a 150dp top margin and every other card gets 8dp; each value goes
        // through Utils.toPx and is truncated by toInt.
        layoutParams.topMargin = if (position == 1) Utils.toPx(150f, activity).toInt() else Utils.toPx(8f, activity).toInt()
        layoutParams.bottomMargin = Utils.toPx(8f, activity).toInt()
        layoutParams.marginStart = Utils.toPx(8f, activity).toInt()
        layoutParams.marginEnd = Utils.toPx(8f, activity).toInt()
        // Reassigning layoutParams makes the card lay out again with the new margins.
        holder.itemView.findViewById<MaterialCardView>(R.id.card_view_level).layoutParams = layoutParams
    }

}
