/*
 * Holds a kind, payload, endpoint and slot together as one value with data-class equality.
 */
package com.selnotra.app.domain

data class ServerEnvelope(val kind: String, val payload: String, val endpoint: String, val slot: NextLayerSlot)
