package com.selnotra.app.license

/**
 * Abonelik durumu.
 */
data class BillingStatus(
    val plan: String,
    val status: String,
    val trialDaysLeft: Int?,
    val currentPeriodEnd: String?,
    val graceEndsAt: String?,
    val cancelAtPeriodEnd: Boolean,
    val pendingPlan: String?,
    val portalAvailable: Boolean,
    val checkoutAvailable: Boolean,
    val usedCustomers: Int,
    val usedEmployees: Int,
    val usedDevices: Int,
    val capCustomers: Int,
    val capEmployees: Int,
    val capDevices: Int,
    val plans: List<PlanOffer>,
) {
    /** Abonelik çalışıyor mu? */
    val running: Boolean
        get() = plan != "TEST" && status in setOf("ACTIVE", "PAST_DUE", "PAUSED")
}
