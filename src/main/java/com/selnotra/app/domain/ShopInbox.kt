/*
 * Builds the notices a shop sends about orders, either status notices from the order's current
 * flow stage or operator replies with a reason. It merges notice lists by id and decides which
 * notices each role sees, newest first.
 */
package com.selnotra.app.domain

object ShopInbox {
    val replyReasons: List<String> = listOf(
        "Material nicht verfügbar",
        "Termin nicht möglich",
        "Zeichnung nicht kantbar",
        "Schneiden nicht möglich (Konturfehler)",
    )

    /**
     * The inbox actually presented in the given role.
     *
     * A customer sees only notices addressed to their own exact account. Other modes see the
     * complete shop inbox. Newest notices come first.
     */
    fun visible(
        notices: List<ShopNotice>,
        mode: UserMode,
        user: AppUser?,
    ): List<ShopNotice> {
        val sorted = notices.sortedByDescending { it.createdAt }
        if (!mode.isCustomer) return sorted
        val ownerUserId = user?.id.orEmpty()
        // A customer without a usable id sees nothing rather than every notice whose owner is
        // blank.
        if (ownerUserId.isBlank()) return emptyList()
        return sorted.filter { it.ownerUserId == ownerUserId }
    }

    fun forStatus(order: LocalOrder, now: Long = System.currentTimeMillis()): ShopNotice {
        val stage = OrderFlow.stage(order)
        // The timestamp in the id keeps repeated notices for the same stage apart; two created in
        // the same millisecond share an id, and merge keeps only one.
        val id = "N-${order.id}-${stage.name}-$now"
        return ShopNotice(
            id = id,
            orderId = order.id,
            ownerUserId = order.ownerUserId,
            title = stage.label,
            detail = listOf(order.id, order.company, order.fileName)
                .filter { it.isNotBlank() }
                .joinToString(" · "),
            createdAt = now,
        )
    }

    fun reply(
        order: LocalOrder,
        reason: String,
        extra: String = "",
        now: Long = System.currentTimeMillis(),
    ): ShopNotice = ShopNotice(
        id = "N-${order.id}-REPLY-$now",
        orderId = order.id,
        ownerUserId = order.ownerUserId,
        title = reason.ifBlank { "Nachricht vom Betrieb" },
        detail = listOf(order.id, order.fileName, extra)
            .filter { it.isNotBlank() }
            .joinToString(" · "),
        createdAt = now,
    )

    /**
     * For example, (" Termin nicht möglich ", "") gives "Termin nicht möglich" with no trailing
     * dash.
     */
    fun summary(reason: String, extra: String): String = listOf(reason.trim(), extra.trim())
        .filter { it.isNotBlank() }
        .joinToString(" — ")

    fun merge(existing: List<ShopNotice>, incoming: List<ShopNotice>): List<ShopNotice> {
        val byId = LinkedHashMap<String, ShopNotice>()
        existing.forEach { byId[it.id] = it }
        // Incoming notices replace existing ones with the same id, so the later copy wins.
        incoming.forEach { byId[it.id] = it }
        return byId.values.sortedByDescending { it.createdAt }
    }
}
