package com.selnotra.app.ui

import com.selnotra.app.domain.AddOnQuote
import com.selnotra.app.domain.AddOnSchedule

/** Quote and schedule of an add-on. */
data class AddOnPreview(
    val quote: AddOnQuote,
    val schedule: AddOnSchedule.Result,
)
