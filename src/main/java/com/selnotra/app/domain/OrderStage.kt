/*
 * Lists the stages an inquiry moves through, each with a German display label and a flag saying
 * whether that stage already counts as an order.
 */
package com.selnotra.app.domain

enum class OrderStage(val label: String, val isOrder: Boolean) {
    REQUEST("Anfrage", false),
    OFFER_IN_PROGRESS("Angebot in Bearbeitung", false),
    OFFER_SENT("Angebot versendet", false),
    OFFER_REJECTED("Angebot abgelehnt", false),
    REVISION_REQUESTED("Überarbeitung angefordert", false),
    /**
     * COMMISSIONED through DELIVERED are the only stages with isOrder true; CANCELLED falls back
     * to false.
     */
    COMMISSIONED("Beauftragt – technische Prüfung offen", true),
    PRICE_APPROVAL("Beauftragt – Preisänderung braucht Kundenfreigabe", true),
    RELEASED("Technisch freigegeben", true),
    PRODUCTION("In Fertigung", true),
    FINISHED("Fertiggestellt", true),
    DELIVERED("Geliefert / abgeholt", true),
    CANCELLED("Storniert", false)
}
