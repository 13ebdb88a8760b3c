/*
 * Three check outcomes, declared as PASS, REVIEW, then FAIL, so their ordinals and natural
 * ordering follow that sequence.
 */
package com.selnotra.app.domain

enum class CheckLevel {
    PASS,
    REVIEW,
    FAIL,
}
