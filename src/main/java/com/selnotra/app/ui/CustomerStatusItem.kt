package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selnotra.app.domain.AppLanguage
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.ShopNotice

class CustomerStatusItem(
    private val items: List<Pair<ShopNotice, List<ShopNotice>>>,
    private val shopOrders: List<LocalOrder>,
    private val orders: List<LocalOrder>,
    private val language: AppLanguage,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val (notice, thread) = items[index]
        // shopOrders is searched first, so it wins when both lists hold the same id; with no match
        // in either, order is null.
        val order = shopOrders.firstOrNull { it.id == notice.orderId }
            ?: orders.firstOrNull { it.id == notice.orderId }
        CustomerStatusEntry(notice, thread, order, language)
    }
}
