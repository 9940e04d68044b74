/*
 * Converts weights and lengths between units by multiplying or dividing by fixed factors; paired
 * inverse conversions share one factor.
 */
package com.pelsanex.bmicalculator.utils

fun lbToKg(value: Float): Float = value * 0.45359237f
fun kgToLb(value: Float): Float = value / 0.45359237f

fun Float.inchToCm(): Float = this / 0.3937f
fun Float.cmToInch(): Float = this * 0.3937f
fun mToInch(value: Float): Float = value * 39.37f
fun Float.ftToCm(): Float = this / 0.032808f
fun Float.cmToFt(): Float = this * 0.032808f

fun Float.stToKg(): Float = this * 6.350293180f
