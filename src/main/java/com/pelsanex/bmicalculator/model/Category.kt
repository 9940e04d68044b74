package com.pelsanex.bmicalculator.model

/**
 * A BMI range: minBMI is exclusive and maxBMI inclusive; null leaves that side open.
 */
class Category(val text: String, val minBMI: Double?, val maxBMI: Double?)
