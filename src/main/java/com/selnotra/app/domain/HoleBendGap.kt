package com.selnotra.app.domain

/** Kleinster Abstand Loch → Biegung in mm, oder `null`. */
internal data class HoleBendGap(val minGapMm: Double?)
