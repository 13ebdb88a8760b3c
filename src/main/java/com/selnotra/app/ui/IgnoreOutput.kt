package com.selnotra.app.ui

/** Ignores all three arguments and returns null. */
private val ignoreOutput: (String, String, ByteArray) -> Nothing? = { _, _, _ -> null }
