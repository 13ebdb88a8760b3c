package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi
import com.selnotra.app.data.UploadLimits
import com.selnotra.app.domain.LocalOrder
import java.io.File

/**
 * Submits the queued order and returns the API's submission result unchanged. A file over the size
 * limit the server announces is not sent; the refusal names that limit.
 */
internal fun submitCustomerOrder(
    api: QaShopApi,
    session: QaShopApi.Session,
    queued: LocalOrder,
): QaShopApi.Submission {
    val capabilities = runCatching { api.loadCapabilities() }.getOrNull()
    // The files submit uploads: the CAD original (none for an add-on request on customer parts) and the drawings.
    val cad = queued.localFilePath.takeUnless { queued.addOns.customerParts && !queued.addOns.isEmpty }
    (listOfNotNull(cad) + queued.addOns.selections.map { it.drawingPath }).map(::File).filter { it.isFile }.forEach { file ->
        val limit = UploadLimits.limitFor(file.name, capabilities)
        require(!UploadLimits.tooLarge(file.length(), limit)) { serverRefusalMessage(UploadLimits.CODE, limit)!! }
    }
    return api.submit(session, queued)
}
