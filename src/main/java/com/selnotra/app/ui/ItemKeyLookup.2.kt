package com.selnotra.app.ui

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
            /**
             * Index must lie within items, or items[index] throws.
             */
            override fun invoke(index: Int): Any = key(items[index])
        }
