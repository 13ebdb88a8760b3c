/*
 * Renders one row of a lazy list of shop messages to the customer. CustomerStatusItem holds pairs
 * of a message and its earlier messages, plus two order lists. For a given index it finds the
 * order the message refers to and hands everything to CustomerStatusEntry, which draws a bordered
 * card in the current palette.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selnotra.app.domain.AppLanguage
import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.ShopNotice
import java.time.Instant
import java.time.ZoneId

class CustomerStatusItem(
    private val items: List<Pair<ShopNotice, List<ShopNotice>>>,
    private val shopOrders: List<LocalOrder>,
    private val orders: List<LocalOrder>,
    private val language: AppLanguage,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val (notice, thread) = items[index]
        // Shop orders are searched before the other list, so an id present in both resolves to the
        // shop copy; with no match the order line is left out.
        val order = shopOrders.firstOrNull { it.id == notice.orderId }
            ?: orders.firstOrNull { it.id == notice.orderId }
        CustomerStatusEntry(notice, thread, order, language)
    }
}

/** One message of the shop to the customer: its title and text, the order it concerns and how many earlier ones there are. */
@Composable
internal fun CustomerStatusEntry(notice: ShopNotice, thread: List<ShopNotice>, order: LocalOrder?, language: AppLanguage) {
    val palette = LocalDesktopPalette.current
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .border(1.dp, palette.cardBorder, RoundedCornerShape(ChipRadius)).padding(12.dp),
    ) {
        // createdAt is in epoch milliseconds and is turned into a date in the machine's default
        // zone, so the day shown can differ between time zones.
        val day = Instant.ofEpochMilli(notice.createdAt).atZone(ZoneId.systemDefault()).toLocalDate()
        Text(I18n.dateIn(day, language.code) + " · " + L(notice.title), color = palette.ink, fontWeight = FontWeight.SemiBold)
        if (notice.detail.isNotBlank()) Text(L(notice.detail), color = palette.ink)
        // A blank reference falls back to the order's file name.
        order?.let { Text(it.reference.ifBlank { it.fileName } + " · " + L(it.status.label), color = palette.muted) }
        if (thread.isNotEmpty()) Text(LF("{0} frühere Meldungen", thread.size.toString()), color = palette.muted)
    }
}
