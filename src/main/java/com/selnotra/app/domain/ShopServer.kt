/*
 * Passes customer-request validation to CustomerServerContract, and wraps payloads in a
 * ServerEnvelope whose endpoint comes from the SERVER next-layer slot.
 */
package com.selnotra.app.domain

/** Server-Vertrag (/v1). */
object ShopServer {
    const val API_PREFIX: String = "/v1"

    /**
     * The default size cap is 100 MiB (100 × 1024 × 1024 bytes).
     */
    fun validateCustomerRequest(
        request: CustomerRequestTransport,
        maxFileBytes: Long = 100L * 1024L * 1024L,
    ): List<String> = CustomerServerContract.validationErrors(request, maxFileBytes)

    fun envelope(kind: String, payload: String, config: NextLayerConfig = NextLayerConfig()): ServerEnvelope {
        val slot = NextLayer.slot(NextLayerKind.SERVER, config.serverUrl, localReady = payload.isNotBlank())
        return ServerEnvelope(kind, payload, slot.endpoint, slot)
    }
}
