package com.selnotra.app.ui

/** Ignores all three arguments and returns null. */
internal val ignoreOutput: (String, String, ByteArray) -> Nothing? = { _, _, _ -> null }
