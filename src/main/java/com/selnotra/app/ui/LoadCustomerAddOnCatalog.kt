/*
 * Loads the customer add-on catalog from the server off the main thread, then updates the observed
 * state and caches the catalog offline.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.AddOnCatalog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadCustomerAddOnCatalog(
    qaServer: QaShopApi,
    remote: QaShopApi.Session,
    offlineStore: OfflineStore,
    customerAddOnCatalog: MutableState<AddOnCatalog?>
) {
    // Failures are swallowed, so the state and the offline cache keep their previous values.
    runCatching {
        // The server call runs on the IO dispatcher, and the success callback runs back on the
        // caller's context.
        withContext(Dispatchers.IO) { qaServer.getAddOnCatalog(remote) }
    }.onSuccess { published ->
        customerAddOnCatalog.value = published.catalog
        // The state is set before the save. An exception from saving is outside runCatching, so it
        // propagates.
        offlineStore.saveCustomerAddOnCatalog(published.catalog)
    }
}
