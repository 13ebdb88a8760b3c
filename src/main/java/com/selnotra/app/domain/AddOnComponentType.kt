/*
 * Lists fifteen price component types, grouped as base, variant, surcharge and adjustment entries.
 */
package com.selnotra.app.domain

enum class AddOnComponentType {
    BASE, MATERIAL_BASE, VARIANT_BASE, VARIANT_UNIT, VARIANT_PIECE, VARIANT_ORDER, VARIANT_PERCENT,
    SURCHARGE_UNIT, SURCHARGE_PIECE, SURCHARGE_ORDER, SURCHARGE_PERCENT,
    RUSH, DISCOUNT, SETUP, MINIMUM,
}
