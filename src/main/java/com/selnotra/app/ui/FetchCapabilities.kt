package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the capabilities on the IO dispatcher; any failure, including a missing portal, yields null.
private suspend fun fetchCapabilities(portalCandidate: QaShopApi?): QaShopApi.Capabilities? =
    withContext(Dispatchers.IO) {
        // The !! throws inside runCatching, so a null portal also becomes null.
        runCatching { portalCandidate!!.loadCapabilities() }.getOrNull()
    }
