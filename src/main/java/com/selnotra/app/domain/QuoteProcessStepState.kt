/*
 * Sorts each quote process step by whether it is needed and costed.
 */
package com.selnotra.app.domain

enum class QuoteProcessStepState {
    REQUIRED_AND_COSTED,
    REQUIRED_COST_MISSING,
    NOT_REQUIRED,
    UNCLEAR
}
