/*
 * Lists the three next-layer areas, each with a German title string.
 */
package com.selnotra.app.domain

enum class NextLayerKind(val title: String) {
    SERVER("Server"),
    CAM("CAM"),
    PAYMENT("Zahlung"),
}
