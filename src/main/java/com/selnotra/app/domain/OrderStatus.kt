/*
 * Defines the status sequence of an order in declaration order, which next() walks one step at a
 * time.
 */
package com.selnotra.app.domain

/** Auftragsstatus; [next] bleibt beim letzten Status stehen. */
enum class OrderStatus(val label: String) {
    REQUESTED("Anfrage eingegangen"),
    REVIEW("Technische Prüfung"),
    RELEASED("Freigegeben"),
    PRODUCTION("In Produktion"),
    READY("Versandbereit"),
    SHIPPED("Versendet");

    /**
     * For SHIPPED (ordinal 5), index 6 is out of range, so getOrElse returns SHIPPED.
     */
    fun next(): OrderStatus = entries.getOrElse(ordinal + 1) { this }
}
