/*
 * Shows numbered facts as cards whose body text opens and closes on a tap with a height animation,
 * while an arrow view rotates to 90° when open and back to 0° when closed. onBindViewHolder resets
 * each row to closed and installs a click listener that picks expand or collapse from the body's
 * current visibility. expand measures the text's full height against its parent's width and grows
 * the view to that height. collapse shrinks the view from its last measured height and then hides
 * it. The open state lives only in the view, so rebinding a row closes it.
 */
package com.pelsanex.bmicalculator.adapter

import android.os.Build
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

import androidx.recyclerview.widget.RecyclerView

import com.pelsanex.bmicalculator.R
import com.pelsanex.bmicalculator.model.Fact

import kotlinx.android.synthetic.main.item_fact.view.*

class FactsAdapter(
    private val facts: List<Fact>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_fact, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(
        itemHolder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val fact = facts[position]
        itemHolder.itemView.titleView.text = fact.title
        itemHolder.itemView.factView.text = fact.fact
        // Numbers start at 1, taken from the adapter position.
        itemHolder.itemView.number_facts.text = (position + 1).toString()
        // A recycled row starts closed.
        itemHolder.itemView.factView.visibility = View.GONE
        itemHolder.itemView.read_facts.rotation = 0f

        // Inter-word justification is available from API 29 (Q), and older devices keep the
        // default alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            itemHolder.itemView.factView.justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
        }

        itemHolder.itemView.fact_card_view.setOnClickListener {
            // Visibility serves as the open flag, so a tap during an expand already sees VISIBLE
            // and starts a collapse.
            if(itemHolder.itemView.factView.visibility == View.VISIBLE){
                itemHolder.itemView.read_facts.animate().rotation(0f).start()
                collapse(itemHolder.itemView.factView)
            } else {
                itemHolder.itemView.read_facts.animate().rotation(90f).start()
                expand(itemHolder.itemView.factView)
            }
        }
    }

    override fun getItemCount(): Int {
        return facts.size
    }

    private fun expand(v: View) {
        // Measuring with an exact width equal to the parent's and an unbounded height gives the
        // wrapped text's full height before it is shown. The parent's width is read as it stands,
        // so an unlaid-out parent gives 0.
        val matchParentMeasureSpec =
            View.MeasureSpec.makeMeasureSpec((v.parent as View).width, View.MeasureSpec.EXACTLY)
        val wrapContentMeasureSpec =
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        v.measure(matchParentMeasureSpec, wrapContentMeasureSpec)
        val targetHeight = v.measuredHeight

        // Height is set to 1 before the view is made visible, so it first appears at that height
        // rather than at full size.
        v.layoutParams.height = 1
        v.visibility = View.VISIBLE

        val a: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // Before the end, height is targetHeight scaled by progress, e.g. 300 px at 0.5
                // gives 150. At the end it returns to WRAP_CONTENT, so the view can resize later
                // with its content.
                v.layoutParams.height = (if (interpolatedTime == 1f)
                    ViewGroup.LayoutParams.WRAP_CONTENT else (targetHeight * interpolatedTime).toInt())
                v.requestLayout()
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        // Expansion speed of 1dp/ms
        a.duration = (targetHeight / v.context.resources.displayMetrics.density).toLong()
        // Duration is pixels divided by density, e.g. 300 px at density 2.0 lasts 150 ms. A body
        // that measures 0 gives a 0 ms animation.
        v.startAnimation(a)
    }

    private fun collapse(v: View) {
        // Uses the last measured height, which after an expand is the full text height.
        val initialHeight = v.measuredHeight
        val a: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // At the end the view is hidden, but its layout height keeps the last value set.
                // The next expand overwrites it with 1 before showing the view.
                if (interpolatedTime == 1f) {
                    v.visibility = View.GONE
                } else {
                    // Height falls linearly, e.g. 300 px at 0.25 gives 300 - 75 = 225.
                    v.layoutParams.height =
                        initialHeight - (initialHeight * interpolatedTime).toInt()
                    v.requestLayout()
                }
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        // Collapse speed of 1dp/ms
        a.duration = (initialHeight / v.context.resources.displayMetrics.density).toLong()
        v.startAnimation(a)
    }
}
