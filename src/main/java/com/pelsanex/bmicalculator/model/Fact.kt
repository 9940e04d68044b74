/*
 * One entry of the Facts tab: a title and its text.
 */
package com.pelsanex.bmicalculator.model

class Fact(val title: String, val fact: String)
