package com.selnotra.app.data

import com.selnotra.app.domain.InvoiceCodec
import com.selnotra.app.domain.InvoiceParty
import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.domain.LocalOrder

object InvoiceRecipientChoice {
    /**
     * The remembered party for the order if its name matches one of the
     * customer's names; otherwise a party built from the matched customer
     * record, if that record was edited or has an address.
     */
    fun storedFor(
        order: LocalOrder,
        remembered: Map<String, InvoiceParty>,
        customers: List<KnownCustomer> = emptyList(),
    ): InvoiceParty? {
        val customer = customerOf(order, customers)
        val names = listOfNotNull(order.company.trim(), customer?.company?.trim()) +
            customer?.formerNames.orEmpty()
        // The remembered party wins only if its name equals, ignoring case and surrounding spaces,
        // the order company, the customer company or a former name.
        remembered[InvoiceCodec.recipientKey(order)]?.takeIf { party ->
            names.any { name ->
                name.isNotBlank() && party.name.trim().equals(name.trim(), ignoreCase = true)
            }
        }?.let { return it }
        // An unedited record with no address part gives null rather than a party with only a name.
        return customer?.takeIf {
            it.edited || it.street.isNotBlank() || it.zip.isNotBlank() || it.city.isNotBlank()
        }?.let {
            InvoiceParty(
                it.company,
                it.street,
                it.zip,
                it.city,
                it.countryCode,
                it.vatId,
                it.email.ifBlank { order.email },
                it.phone,
            )
        }
    }

    /**
     * Matches a customer by company name first, then by email among edited
     * records.
     */
    fun customerOf(order: LocalOrder, customers: List<KnownCustomer>): KnownCustomer? =
        customers.firstOrNull { !order.company.isBlank() && it.answersTo(order.company) }
            ?: customers.firstOrNull {
                // Email alone identifies only edited records, and only after no company name
                // matched.
                order.email.isNotBlank() &&
                    it.email.equals(order.email.trim(), ignoreCase = true) &&
                    it.edited
            }
}
