package com.selnotra.app.ui

/** Default per-item value for the lazy list: null for every item. */
val defaultKey: (Any?) -> Nothing? = { null }
