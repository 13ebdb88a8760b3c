/*
 * Read-only view of a refusal: an integer status and a string code.
 */
package com.selnotra.app.data

interface PortalRefusal {
    val status: Int
    val code: String
}
