/*
 * Holds one add-on line's inputs, its cent breakdown (work, discount, surcharge, setup, minimum
 * top-up, net), optional extra working days, and a pricing state with messages.
 */
package com.selnotra.app.domain

data class AddOnLine(
    val serviceId: String,
    val kind: AddOnKind,
    val name: String,
    val optionLabels: List<String>,
    val unit: AddOnUnit,
    val amount: String,
    val pieces: Int?,
    val workCents: Long = 0L,
    val discountCents: Long = 0L,
    val surchargeCents: Long = 0L,
    val setupCents: Long = 0L,
    /** Добор до минимального заказа. */
    val minimumTopUpCents: Long = 0L,
    val netCents: Long = 0L,
    val extraWorkingDays: Int? = null,
    val state: AddOnLineState,
    val messages: List<String> = emptyList(),
    val components: List<AddOnPriceComponent> = emptyList(),
)
