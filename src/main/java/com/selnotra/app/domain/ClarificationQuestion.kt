/*
 * Immutable question text, keyed for matching, with its stated reason.
 */
package com.selnotra.app.domain

data class ClarificationQuestion(
    val key: String,
    val question: String,
    val reason: String,
)
