/*
 * Customer record with contact and address fields. answersTo matches a name against the current
 * company name or any former name.
 */
package com.selnotra.app.domain

data class KnownCustomer(
    val company: String,
    val email: String = "",
    val countryCode: String = "DE",
    val vatId: String = "",
    val contactPerson: String = "",
    val phone: String = "",
    val street: String = "",
    val zip: String = "",
    val city: String = "",
    val edited: Boolean = false,
    val formerNames: List<String> = emptyList(),
    val serverCustomerId: String = ""
) {
    /**
     * Both sides are trimmed and compared without regard to case, so " muster gmbh " matches
     * "Muster GmbH".
     */
    fun answersTo(name: String) = company.trim().equals(name.trim(), ignoreCase = true) ||
        formerNames.any { it.trim().equals(name.trim(), ignoreCase = true) }
}
