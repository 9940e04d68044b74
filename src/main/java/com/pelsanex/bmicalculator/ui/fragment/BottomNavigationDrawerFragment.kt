package com.pelsanex.bmicalculator.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelsanex.bmicalculator.R
import com.pelsanex.bmicalculator.adapter.CategoryAdapter
import com.pelsanex.bmicalculator.model.Category
import kotlinx.android.synthetic.main.fragment_bottom_sheet.view.*

/**
 * The BMI details: the category table with the current one highlighted, the normal weight range
 * for this height and the difference to it.
 */
class BottomNavigationDrawerFragment(
    private val categories: List<Category>? = null,
    private val bmi: Float = 0f,
    private val normalBmi: String? = null,
    private val labelValue: String? = null
) : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_bottom_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The FragmentManager re-creates a shown sheet without its values, e.g. when the screen
        // turns: it closes itself, and "Show more" opens it again with the current values.
        if (categories == null) return dismiss()
        val adapter = CategoryAdapter(requireContext())
        adapter.items = categories
        adapter.currentBmi = bmi
        view.recycle_categories.layoutManager = LinearLayoutManager(requireContext())
        view.recycle_categories.adapter = adapter
        view.normal_weight.text = "Normal weight: $normalBmi"
        view.label_value.text = "Difference: $labelValue"
    }
}
