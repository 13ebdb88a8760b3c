/*
 * Sorts known customers alphabetically by company name, ignoring case by lowercasing with the root
 * locale.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.KnownCustomer

import java.util.Locale

private class CustomerCompanyComparator : Comparator<KnownCustomer> {
    override fun compare(a: KnownCustomer, b: KnownCustomer): Int =
        compareValues(a.company.lowercase(Locale.ROOT), b.company.lowercase(Locale.ROOT))
}
