/*
 * Enumerates nine kinds of add-on processing, each carrying its German display label.
 */
package com.selnotra.app.domain

enum class AddOnKind(val label: String) {
    WELDING("Schweißen"),
    POWDER_COATING("Pulverbeschichten"),
    PAINTING("Lackieren"),
    GALVANIZING("Verzinken"),
    GRINDING("Schleifen und Entgraten"),
    ASSEMBLY("Montage"),
    TURNING("Drehen"),
    MILLING("Fräsen"),
    CUSTOM("Weitere Bearbeitung"),
}
