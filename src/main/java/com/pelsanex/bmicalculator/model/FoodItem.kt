package com.pelsanex.bmicalculator.model

/**
 * Nutrient values are per 100 g.
 */
class FoodItem(
    val name: String,
    val category: String,
    val proteins: Double,
    val fat: Double,
    val carb: Double,
    val kcal: Double
)
