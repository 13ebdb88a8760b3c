/*
 * Machine types with display labels; only PRESS_BRAKE gets envelope checks.
 */
package com.selnotra.app.domain

enum class MachineKind(val label: String) {
    PRESS_BRAKE("Kantpresse"),
    LASER("Laser"),
    TUBE_LASER("Rohrlaser"),
    PUNCH("Stanzmaschine"),
}
