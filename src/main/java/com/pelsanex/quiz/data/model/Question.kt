/*
 * Plain holder for one question, its correct answer and three answers, all nullable.
 */
package com.pelsanex.quiz.data.model

class Question(
    val question: String? = null,
    val correctAnswer: String? = null,
    val answerOne: String? = null,
    val answerTwo: String? = null,
    val answerThree: String? = null
)
