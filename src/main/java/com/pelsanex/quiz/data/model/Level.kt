/*
 * A quiz level's title and subtitle, both plain text.
 */
package com.pelsanex.quiz.data.model

class Level(val title: String, val subtitle: String)
