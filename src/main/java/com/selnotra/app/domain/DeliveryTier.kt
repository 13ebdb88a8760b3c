/*
 * Lead-time tiers, each with a label, day-range text and a multiplier.
 */
package com.selnotra.app.domain

enum class DeliveryTier(val title: String, val days: String, val multiplier: Double) {
    EXPRESS("Express", "1–3 Arbeitstage", 1.30),
    FAST("Schnell", "4–6 Arbeitstage", 1.15),
    STANDARD("Standard", "7–15 Arbeitstage", 1.00),
}
