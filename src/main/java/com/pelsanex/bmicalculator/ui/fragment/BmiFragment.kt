/*
 * Runs a BMI screen with sex buttons, an age picker, a weight ruler and field, two height pickers
 * (cm and feet-inch) that share one text field, and unit tabs for weight and height. Every input
 * change ends in updateData, which reads the weight field and the height picker for the selected
 * unit, computes BMI against the age- and sex-specific categories from Data, and refreshes the
 * label, the figure and an animated tint. Fields and pickers drive each other, so focus decides
 * which one leads: text watchers act only while their field is focused, and picker listeners only
 * while it is not. Setup adds tabs, then listeners, then saved values from "prefs", and onStop
 * writes them back.
 */
package com.pelsanex.bmicalculator.ui.fragment

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import androidx.core.content.ContextCompat
import androidx.core.content.edit

import com.pelsanex.bmicalculator.R
import com.pelsanex.bmicalculator.data.Data
import com.pelsanex.bmicalculator.model.Category
import com.pelsanex.bmicalculator.utils.Utils
import com.pelsanex.bmicalculator.utils.kgToLb
import com.pelsanex.bmicalculator.utils.lbToKg
import com.pelsanex.bmicalculator.utils.mToInch
import com.pelsanex.framework.ui.PelsaNexFragment
import com.pelsanex.framework.utils.Utils as FrameworkUtils
import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.fragment_bmi.view.*

class BmiFragment : PelsaNexFragment() {

    // Raw weight in whatever unit the weight tab shows; updateData falls back to it only when the
    // weight field's text doesn't parse.
    private var weight = 0f
    // Selected sex; it picks the category table in Data.getBMIValue and decides which button is
    // styled as selected.
    private var male = true
    // Assigned by updateData once a finite BMI is computed, then handed to the bottom sheet.
    private lateinit var categories: List<Category>
    // Last computed BMI; it is assigned before the NaN/infinity check, so it can hold such a
    // value.
    private var bmi = 0f
    // Healthy weight range text in the selected unit, such as "56.66 - 76.56 kg".
    private var normalBmi: String? = null
    // Signed distance from that range, such as "+3.44 kg", or a check mark when the weight is
    // inside it.
    private var labelValue: String? = null
    // Tint colors indexed by status: 0 under the range, 1 over it, 2 inside it.
    private lateinit var colors: List<Int>
    // Status of the last tint animation; null means none has run, so the next animation starts
    // from colors[1].
    private var colorIndex: Int? = null

    // True when the cm tab at position 0 is selected; the ft tab is position 1.
    val usingMetric: Boolean
        get() = requireView().height_switch.selectedTabPosition == 0

    // Set weight helper dengan clamp
    private fun setWeight(value: Float) {
        // Clamps to 1..300 in the current unit; typed text reaches updateData through the watcher
        // without this clamp.
        weight = value.coerceIn(1f, 300f)
        // The stored weight, to one decimal place in the default locale. For example 70 shows "70.0".
        requireView().input_weight.setText(String.format("%.1f", weight))
        // The weight watcher skips the setText above unless the field has focus, so this call is
        // what refreshes the result.
        updateData()
    }

    // Set male helper untuk styling dan icon
    private fun setMale(value: Boolean) {
        // Stored before updateData so the categories are looked up for the new sex.
        male = value
        updateData()

        // Male button colors
        requireView().male_button.iconTint = ColorStateList.valueOf(
            ContextCompat.getColor(
                requireContext(),
                if (male.not()) R.color.colorPrimaryDark else R.color.color_white
            )
        )
        requireView().male_button.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (male.not()) R.color.colorPrimaryDark else R.color.color_white
            )
        )
        // The selected button gets a filled primary-dark background with white icon and text; the
        // other stays transparent with primary-dark icon and text, and the female block below
        // mirrors this.
        requireView().male_button.backgroundTintList = ColorStateList.valueOf(
            if (male) ContextCompat.getColor(requireContext(), R.color.colorPrimaryDark) else Color.TRANSPARENT
        )

        // Female button colors
        requireView().female_button.iconTint = ColorStateList.valueOf(
            ContextCompat.getColor(
                requireContext(),
                if (male) R.color.colorPrimaryDark else R.color.color_white
            )
        )
        requireView().female_button.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (male) R.color.colorPrimaryDark else R.color.color_white
            )
        )
        requireView().female_button.backgroundTintList = ColorStateList.valueOf(
            if (male.not()) ContextCompat.getColor(requireContext(), R.color.colorPrimaryDark) else Color.TRANSPARENT
        )
    }

    // Only inflates the layout; the views are wired in onViewCreated, because every helper reaches
    // them through requireView.
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_bmi, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize colors
        colors = listOf(
            ContextCompat.getColor(requireContext(), R.color.colorBlue),
            ContextCompat.getColor(requireContext(), R.color.colorRed),
            ContextCompat.getColor(requireContext(), R.color.colorGreen)
        )
        // Reset so that a recreated view starts its first tint animation from colors[1] and not
        // from an old status.
        colorIndex = null

        // Setup UI
        setupUI()

        // Setup listeners
        bindListeners()

        // Load SharedPreferences data
        loadInitialData()

        // Final recompute once the saved values are in place. Earlier calls from setMale or tab
        // selection may run before weight or height is set, and updateData swallows whatever they
        // throw.
        updateData()
    }

    private fun setupUI() {

        // Opens the link in whatever app handles ACTION_VIEW, started in its own task because of
        // the new-task flag.
        requireView().weight_tracker_ad.setOnClickListener {
            val url =
                "https://weight-tracker-link.example/WTfromBMI"
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        // The promo and its label are hidden when that package is already installed.
        requireView().weight_tracker_ad.visibility = if (Utils.isPackageInstalled(
                "com.pelsanex.bmiweighttracker",
                requireContext().packageManager
            )
        )
            View.GONE
        else View.VISIBLE

        requireView().ad_word.visibility = requireView().weight_tracker_ad.visibility

        // Age
        requireView().age_picker.minValue = 2
        // Age runs from 2 to 120 and is passed straight to the category lookup.
        requireView().age_picker.maxValue = 120

        // Weight input listeners
        requireView().input_weight.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable) {
                // Only user typing drives the ruler; the setText in setWeight happens while the
                // field is unfocused and is skipped, so the ruler and the field don't feed each
                // other.
                if (requireView().input_weight.hasFocus()) {
                    text.toString().toFloatOrNull()?.let {
                        // Text that doesn't parse, such as an empty string, changes nothing.
                        requireView().ruler_weight_view.scrollToValue(it)
                        updateData()
                    }
                }
            }

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Selecting all on focus means the first keystroke replaces the old value.
        requireView().input_weight.setSelectAllOnFocus(true)

        // The Done key goes to the editor listener set in bindListeners.
        requireView().input_weight.imeOptions = EditorInfo.IME_ACTION_DONE


        // Height input listeners
        requireView().input_height.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(text: Editable) {
                if (requireView().input_height.hasFocus()) {
                    if (requireView().height_switch.selectedTabPosition == 0) {

                        text.toString().toFloatOrNull()?.let {
                            // Picker positions map a value v to v*step + step, so 170 cm scrolls
                            // to 171 steps.
                            requireView().height_picker_metric.scrollTo(
                                it * requireView().height_picker_metric.step
                                + requireView().height_picker_metric.step
                            )
                        }
                    } else {
                        // Feet-inch text has the form 5'7" and is built up one keystroke at a
                        // time.
                        when (val height = text.toString()) {
                            "" -> {}
                            else -> {
                                // Length 1 is a bare feet digit, and lengths 3 to 5 hold feet and
                                // inches; length 2 (such as 5') and longer text are left alone.
                                when (height.length) {
                                    // only feet
                                    1 -> {
                                        // Set
                                        val feet = height.toIntOrNull()
                                        // Typing 5 becomes 5' with the cursor at the end; that
                                        // setText re-enters the watcher with length 2, which
                                        // returns.
                                        val newHeight = "$feet'"
                                        requireView().input_height.setText(newHeight)
                                        requireView().input_height.setSelection(newHeight.length)

                                        // Scroll
                                        feet?.let {
                                            // The scroll is posted to run after the text change; 5
                                            // feet is 60 inches, so the picker lands at 60*step +
                                            // step, and updateData runs after the scroll.
                                            Handler().post {
                                                requireView().height_picker.scrollTo(
                                                    it * 12 * requireView().height_picker.step
                                                            + requireView().height_picker.step
                                                )
                                                updateData()
                                            }
                                        }
                                        // The old text is only feet, so the block after this
                                        // when must not scroll to it as inches.
                                        return
                                    }
                                    // there's feet and inch
                                    3, 4, 5 -> {

                                        // feet
                                        val feet = height.take(1).toIntOrNull()

                                        // inch
                                        val inch =
                                            height.drop(2).substringBefore("\"").toIntOrNull()

                                        // Trace: typing 7 after 5' gives 5'7, which differs from
                                        // 5'7", so the else branch rewrites the text; that nested
                                        // call sees a match and finishes. drop(2) skips the feet
                                        // digit and the apostrophe.
                                        val newHeight = "$feet'$inch\""

                                        when (text.toString()) {
                                            newHeight -> {
                                                // An inch of 1 may begin 10 or 11, so the cursor
                                                // goes before the closing quote and a second digit
                                                // can follow, giving 5'10" with inch 10. Any other
                                                // value ends input by clearing focus and hiding the
                                                // keyboard.
                                                if (inch == null || inch != 1) {
                                                    // Clear focus
                                                    requireView().input_height.clearFocus()
                                                    FrameworkUtils.hideKeyboard(requireActivity())
                                                } else
                                                    requireView().input_height.setSelection(
                                                        newHeight.length - 1
                                                    )

                                                // Scroll
                                                if (feet != null && inch != null) {
                                                    // 5'7" is 5*12+7 = 67 inches, which scrolls to
                                                    // 67*step + step.
                                                    Handler().post {
                                                        requireView().height_picker.scrollTo(
                                                            (feet * 12 + inch) * requireView().height_picker.step
                                                                    + requireView().height_picker.step
                                                        )
                                                        updateData()
                                                    }
                                                }
                                            }
                                            else -> {
                                                // The nested watcher call made by this setText does
                                                // the scrolling, so this call stops here.
                                                requireView().input_height.setText(newHeight)
                                                return
                                            }
                                        }
                                    }
                                    else -> return
                                }
                            }
                        }
                    }
                }
                // Reached by unfocused edits, by metric input and by matched feet-inch text, but
                // only text that parses as a plain number acts, which feet-inch text never does.
                // The scroll is posted, while updateData runs at once.
                text.toString().toFloatOrNull()?.let {
                    Handler().post {
                        requireView().height_picker.scrollTo(
                            it * requireView().height_picker.step +
                                    requireView().height_picker.step
                        )
                    }
                    updateData()
                }
            }

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Select-all on focus makes a feet-inch entry start again from a single digit.
        requireView().input_height.setSelectAllOnFocus(true)

        requireView().input_height.imeOptions = EditorInfo.IME_ACTION_DONE

        // Ruler scroll
        requireView().ruler_weight_view.onValueChangedListener = {
            setWeight(it)
        }

        // Weight unit
        requireView().weight_switch.addTab(requireView().weight_switch.newTab().setText("kg"))
        // Tab order fixes the positions: 0 is kg, 1 is lb. updateData and the saved weightMode
        // rely on these.
        requireView().weight_switch.addTab(requireView().weight_switch.newTab().setText("lb"))


        // Height unit
        requireView().height_switch.addTab(requireView().height_switch.newTab().setText("cm"))
        // Position 0 is cm and 1 is ft, which usingMetric and the saved heightMode rely on.
        requireView().height_switch.addTab(requireView().height_switch.newTab().setText("ft"))
    }

    // Restores the last session from "prefs", with defaults of age 25, male, kg, cm, 1.7 m and 70.
    // It runs after bindListeners, so selecting the saved tabs fires their listeners and
    // updateData.
    private fun loadInitialData(): SharedPreferences {
        val sharedPref = requireContext().getSharedPreferences(
            "prefs",
            Context.MODE_PRIVATE
        )
        requireView().age_picker.value = sharedPref.getInt("age", 25)
        setMale(sharedPref.getBoolean("male", true))
        requireView().weight_switch.selectTab(
            requireView().weight_switch
                .getTabAt(sharedPref.getInt("weightMode", 0))
        )
        requireView().height_switch.selectTab(
            requireView().height_switch
                .getTabAt(sharedPref.getInt("heightMode", 0))
        )
        // Posted so the pickers scroll after layout. Height is stored in metres: 1.7 becomes 170
        // cm and scrolls to 170*step + step, while the feet picker gets mToInch of the same value.
        Handler().post {
            if (sharedPref.getInt("heightMode", 0) == 0)
                requireView().height_picker_metric.scrollTo(
                    sharedPref.getFloat("height", 1.7f) * 100
                            * requireView().height_picker_metric.step
                            + requireView().height_picker_metric.step
                )
            else
                requireView().height_picker.scrollTo(
                    mToInch(sharedPref.getFloat("height", 1.7f))
                            * requireView().height_picker.step
                            + requireView().height_picker.step
                )
            // The picker's listener skips updateData while the height field has focus.
            updateData()
        }

        // The ruler is placed first, then setWeight writes the clamped value into the field and
        // recomputes.
        requireView().ruler_weight_view.scrollToValue(sharedPref.getFloat("weight", 70f))
        setWeight(sharedPref.getFloat("weight", 70f))

        return sharedPref
    }

    private fun bindListeners() {
        // Male/Female button
        requireView().male_button.setOnClickListener { setMale(true) }
        requireView().female_button.setOnClickListener { setMale(false) }

        // Age picker
        requireView().age_picker.setOnValueChangedListener { _, _, _ -> updateData() }

        // Done di keyboard pas input height
        requireView().input_height.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Both pickers ask for focus so the text field loses it, which lets the picker
                // listeners act again; returning false lets the default Done handling run as well.
                requireView().height_picker.requestFocus()
                requireView().height_picker_metric.requestFocus()
                FrameworkUtils.hideKeyboard(requireActivity())
            }
            false
        }

        // Done di keyboard pas input weight
        requireView().input_weight.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                requireView().height_picker.requestFocus()
                requireView().height_picker_metric.requestFocus()
                FrameworkUtils.hideKeyboard(requireActivity())
            }

            false
        }

        // Height scroll
        requireView().height_picker.setOnScrollChangedListener {
            // While the height field is focused, typing leads and this picker stays silent;
            // otherwise only the visible picker writes its formatted reading back.
            if (!requireView().input_height.hasFocus()) {
                if (requireView().height_picker.visibility == View.VISIBLE) {
                    requireView().input_height.setText(requireView().height_picker.readingFormatted)
                    updateData()
                    // Focus stays on the picker so that later text changes are treated as
                    // programmatic.
                    requireView().height_picker.requestFocus()
                    FrameworkUtils.hideKeyboard(requireActivity())
                }
            }
        }

        // Same rule for the cm picker.
        requireView().height_picker_metric.setOnScrollChangedListener {
            if (!requireView().input_height.hasFocus()) {
                if (requireView().height_picker_metric.visibility == View.VISIBLE) {
                    requireView().input_height.setText(requireView().height_picker_metric.readingFormatted)
                    updateData()
                    requireView().height_picker_metric.requestFocus()
                    FrameworkUtils.hideKeyboard(requireActivity())
                }
            }
        }

        // Weight unit
        requireView().weight_switch.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The weight figure isn't converted here; updateData reads the same number in the
                // newly selected unit.
                updateData()
            }
        })

        // Height unit
        requireView().height_switch.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Focus leaves the height field first so the picker listeners act; updateData then
                // calls getHeight, which swaps the visible picker and carries the height across.
                requireView().height_picker.requestFocus()
                FrameworkUtils.hideKeyboard(requireActivity())
                updateData()
            }
        })

        // Bottom sheet
        requireView().show_more.setOnClickListener {
            // Passes the values left by the last successful updateData at the moment of the tap.
            val bottomNavigationDrawerFragment =
                BottomNavigationDrawerFragment(
                    categories,
                    bmi,
                    normalBmi,
                    labelValue
                )
            bottomNavigationDrawerFragment.show(childFragmentManager, bottomNavigationDrawerFragment.tag)
        }
    }

    override fun onStop() {
        super.onStop()
        // Saves on every stop. Weight comes from the field text when it parses, else from the
        // field; getHeight may also swap the pickers while reading.
        requireContext().getSharedPreferences("prefs", Context.MODE_PRIVATE)
            .edit {
                putInt("age", requireView().age_picker.value)
                putFloat("height", getHeight())
                putFloat("weight", requireView().input_weight.text.toString().toFloatOrNull() ?: weight)
                putBoolean("male", male)
                putInt("weightMode", requireView().weight_switch.selectedTabPosition)
                putInt("heightMode", requireView().height_switch.selectedTabPosition)
            }
    }

    // Returns height in metres from the picker for the selected unit. If that picker isn't
    // visible, the tab has just changed: the pickers swap, the old picker's reading is returned
    // and copied over, so 1.7 m becomes 170*step + step on the cm picker.
    private fun getHeight() = if (usingMetric) {
        if (requireView().height_picker_metric.visibility != View.VISIBLE) {
            requireView().height_picker.visibility = View.INVISIBLE
            requireView().height_picker_metric.visibility = View.VISIBLE
            requireView().height_picker.getReading().also { value ->
                requireView().height_picker_metric.scrollTo(
                    value * 100 * requireView().height_picker.step + requireView().height_picker.step
                )
            }
        } else {
            requireView().height_picker_metric.getReading()
        }
    } else {
        // Feet branch: the cm picker is set to GONE here, whereas the other branch only makes the
        // feet picker INVISIBLE.
        if (requireView().height_picker.visibility != View.VISIBLE) {
            requireView().height_picker.visibility = View.VISIBLE
            requireView().height_picker_metric.visibility = View.GONE
            requireView().height_picker_metric.getReading().also { value ->
                requireView().height_picker.scrollTo(
                    mToInch(value) * requireView().height_picker_metric.step + requireView().height_picker_metric.step
                )
            }
        } else {
            requireView().height_picker.getReading()
        }
    }

    // Recomputes everything from the current views; for example, 70 kg at 1.75 m gives 70 / 3.0625
    // = 22.86. Any exception, such as no category containing "normal", a null normal bound or a
    // missing view, is swallowed and the previous display stays.
    fun updateData() {
        try {
            val usingLbs =
                requireView().weight_switch.selectedTabPosition != 0
            val weightRaw =
                requireView().input_weight.text.toString().toFloatOrNull() ?: weight
            // A typed figure in lb is converted to kg before the division.
            val weightKg = if (usingLbs) lbToKg(weightRaw) else weightRaw

            val height = getHeight()

            bmi = weightKg / (height * height)

            // A height of 0 gives infinity, or NaN if the weight is also 0; the method returns
            // before anything is shown.
            if (bmi.isNaN() || bmi.isInfinite()) return

            // update categories & normal range
            categories = Data.getBMIValue(requireView().age_picker.value, male)
            // The normal category is the first whose text contains "normal" in any case.
            val normalCat = categories.first { it.text.contains("normal", ignoreCase = true) }
            // Multiplying the bounds by height squared gives the weight range: with bounds of,
            // say, 18.5 and 25 at 1.75 m, that is 56.66 to 76.56 kg.
            val minKg = normalCat.minBMI!!.toFloat() * height * height
            val maxKg = normalCat.maxBMI!!.toFloat() * height * height

            normalBmi = if (usingLbs) {
                "%.2f - %.2f lb".format(kgToLb(minKg), kgToLb(maxKg))
            } else {
                "%.2f - %.2f kg".format(minKg, maxKg)
            }

            // Difference to the normal range
            labelValue = when {
                // With that range, 80 kg gives +3.44 kg; in lb mode the kg difference is converted
                // for display.
                weightKg < minKg ->
                    if (usingLbs) "-%.2f lb".format(kgToLb(minKg - weightKg)) else "-%.2f kg".format(minKg - weightKg)
                weightKg > maxKg ->
                    if (usingLbs) "+%.2f lb".format(kgToLb(weightKg - maxKg)) else "+%.2f kg".format(weightKg - maxKg)
                else -> "\u2713"
            }

            // Animate tint
            val colorStatus = when {
                weightKg < minKg -> 0
                weightKg > maxKg -> 1
                else -> 2
            }

            // Animates only when the status changes, from the last status color (red the first
            // time) to the new one over 250 ms, applied to top_layout's image tint.
            if (colorIndex == null || colorIndex != colorStatus) {
                ValueAnimator.ofObject(
                    ArgbEvaluator(),
                    colors[colorIndex ?: 1],
                    colors[colorStatus]
                ).apply {
                    duration = 250
                    addUpdateListener {
                        requireView().top_layout?.imageTintList =
                            ColorStateList.valueOf(it.animatedValue as Int)
                    }
                    start()
                }
                colorIndex = colorStatus
            }

            // BMI text
            requireView().bmi_category.text = categories.first {
                (it.minBMI == null || bmi > it.minBMI!!) && (it.maxBMI == null || bmi <= it.maxBMI!!)
            }.text
            // Two decimals in the default locale, so 22.857 shows 22.86. The category above is the
            // first whose (minBMI, maxBMI] holds the BMI, a null bound being open.
            requireView().bmi_value.text = "%.2f".format(bmi)

        } catch (e: Exception) {
        }
    }
}
