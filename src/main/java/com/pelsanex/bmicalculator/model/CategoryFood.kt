package com.pelsanex.bmicalculator.model

/**
 * A null category opens the table over all foods.
 */
class CategoryFood(val title: String, val imageDrawable: Int, val category: String?)
