/*
 * Turns a NextLayerConfig into three fixed slots (server, CAM and payment), all marked locally
 * ready. A slot counts as remotely armed only when its URL passes NextLayerConfig.usableUrl.
 */
package com.selnotra.app.domain

object NextLayer {
    fun slots(config: NextLayerConfig): List<NextLayerSlot> {
        return listOf(
            slot(NextLayerKind.SERVER, config.serverUrl, localReady = true),
            slot(NextLayerKind.CAM, config.camUrl, localReady = true),
            slot(NextLayerKind.PAYMENT, config.paymentUrl, localReady = true),
        )
    }

    fun slot(kind: NextLayerKind, rawUrl: String, localReady: Boolean): NextLayerSlot {
        // A URL that usableUrl rejects becomes an empty endpoint, which leaves remoteArmed false.
        val endpoint = NextLayerConfig.usableUrl(rawUrl).orEmpty()
        return NextLayerSlot(
            kind = kind,
            endpoint = endpoint,
            localReady = localReady,
            remoteArmed = endpoint.isNotBlank(),
        )
    }
}
