package com.selnotra.app.domain

/** Operator-to-customer communication. Customer sees only their own order notices. */
data class ShopNotice(
    val id: String,
    val orderId: String,
    val ownerUserId: String,
    val title: String,
    val detail: String,
    val createdAt: Long,
)
