package com.selnotra.app.domain

private val emailPattern = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s.]{2,}$")

/** A single address of the form name@domain.tld, without spaces. */
fun isPlausibleEmail(s: String): Boolean = emailPattern.matches(s.trim())
