/*
 * Turns an age and sex into the four BMI categories, bounded by cut-offs from a per-year table for
 * children or one adult table. Ages 20 and over use the adult cut-offs. Younger ages pick the
 * table for the given sex and index it by year.
 */
package com.pelsanex.bmicalculator.data

import com.pelsanex.bmicalculator.model.Category

object Data {

    // CDC BMI-for-age cut-offs for ages 2 to 19: the 5th, 85th and 95th percentiles at each year.
    private val boys = listOf(
        doubleArrayOf(14.7, 18.2, 19.3), doubleArrayOf(14.4, 17.4, 18.3), doubleArrayOf(14.0, 16.9, 17.8),
        doubleArrayOf(13.8, 16.8, 18.0), doubleArrayOf(13.7, 17.0, 18.4), doubleArrayOf(13.7, 17.4, 19.1),
        doubleArrayOf(13.8, 17.9, 20.0), doubleArrayOf(14.0, 18.6, 21.0), doubleArrayOf(14.2, 19.4, 22.1),
        doubleArrayOf(14.5, 20.2, 23.2), doubleArrayOf(15.0, 21.0, 24.2), doubleArrayOf(15.5, 21.8, 25.1),
        doubleArrayOf(16.0, 22.6, 26.0), doubleArrayOf(16.6, 23.4, 26.8), doubleArrayOf(17.1, 24.2, 27.5),
        doubleArrayOf(17.7, 24.9, 28.2), doubleArrayOf(18.2, 25.6, 28.9), doubleArrayOf(18.7, 26.3, 29.7)
    )
    private val girls = listOf(
        doubleArrayOf(14.4, 18.0, 19.1), doubleArrayOf(14.0, 17.2, 18.3), doubleArrayOf(13.7, 16.8, 18.0),
        doubleArrayOf(13.5, 16.8, 18.3), doubleArrayOf(13.4, 17.1, 18.8), doubleArrayOf(13.4, 17.6, 19.7),
        doubleArrayOf(13.5, 18.3, 20.7), doubleArrayOf(13.7, 19.1, 21.8), doubleArrayOf(14.0, 19.9, 22.9),
        doubleArrayOf(14.4, 20.8, 24.0), doubleArrayOf(14.8, 21.7, 25.2), doubleArrayOf(15.3, 22.5, 26.2),
        doubleArrayOf(15.8, 23.3, 27.2), doubleArrayOf(16.3, 24.0, 28.1), doubleArrayOf(16.8, 24.7, 28.9),
        doubleArrayOf(17.2, 25.2, 29.6), doubleArrayOf(17.5, 25.7, 30.3), doubleArrayOf(17.8, 26.1, 31.0)
    )

    // WHO adult cut-offs for ages 20 and over.
    private val adults = doubleArrayOf(18.5, 25.0, 30.0)

    /**
     * The categories for this age and sex, low to high.
     */
    fun getBMIValue(age: Int, male: Boolean): List<Category> {
        // Age is clamped to 2..19 before indexing, so ages below 2 reuse the age-2 row and the
        // index stays in 0..17. For example, age 10 and male gives index 8, with cut-offs 14.2,
        // 19.4 and 22.1.
        val cutOffs = if (age >= 20) adults else (if (male) boys else girls)[age.coerceIn(2, 19) - 2]
        // Neighbouring categories share a bound, so the four ranges tile the whole line with open
        // ends on both sides.
        return listOf(
            Category("Underweight", null, cutOffs[0]),
            Category("Normal weight", cutOffs[0], cutOffs[1]),
            Category("Overweight", cutOffs[1], cutOffs[2]),
            Category("Obese", cutOffs[2], null)
        )
    }
}
