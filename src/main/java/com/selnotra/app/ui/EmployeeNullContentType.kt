package com.selnotra.app.ui

// Default content type: every item maps to null.
object EmployeeNullContentType : Function1<Any?, Nothing?> {
    /**
     * The argument is ignored, so every item, null included, shares one type.
     */
    override operator fun invoke(it: Any?): Nothing? = null
}
