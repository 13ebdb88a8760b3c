package com.selnotra.app.license

import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.PublishedShopSeed

/**
 * Wessen Daten ein Windows-Profil enthält.
 */
object CustomerDeviceData {

    const val FOREIGN_DATA =
        "Dieses Windows-Profil enthält Daten des Betriebs oder anderer Konten. Ein Kundenkonto bitte in einem eigenen Windows-Profil oder auf dem eigenen PC verwenden."

    /**
     * Befunde über fremde Daten in diesem Profil, je Art mit Anzahl; leer, wenn nur eigene Daten vorliegen.
     */
    fun foreignData(
        ownUserId: String,
        users: List<AppUser>,
        orders: List<LocalOrder>,
        customers: List<KnownCustomer>,
        ownCompanies: Collection<String> = emptyList(),
    ): List<String> {
        val foreign = mutableListOf<String>()
        users.filter { it.id != ownUserId }
            .takeIf { it.isNotEmpty() }?.let { foreign += "accounts:${it.size}" }
        orders.filter { it.ownerUserId != ownUserId }
            .takeIf { it.isNotEmpty() }?.let { foreign += "orders:${it.size}" }
        // Firmennamen, die als eigene gelten.
        val own = ownCompanies +
            orders.filter { it.ownerUserId == ownUserId }.map { it.company } +
            PublishedShopSeed.customer.company + "Musterkunde Blech GmbH"
        // Umgebende Leerzeichen fallen weg, leere Namen bleiben außen vor.
        val ownNames = own.map(String::trim).filter(String::isNotEmpty)
        // A customer counts as foreign only if it answers to none of the own names, which include
        // the companies on the user's own orders.
        customers.filter { holder -> ownNames.none { holder.answersTo(it) } }
            .takeIf { it.isNotEmpty() }?.let { foreign += "customers:${it.size}" }
        // Entries read kind:count, so two foreign orders give "orders:2". Kinds without hits are
        // left out.
        return foreign
    }
}
