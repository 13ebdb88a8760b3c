/*
 * Read-only view of an offer's status, approval, decision and PDF hash.
 */
package com.selnotra.app.data

interface PortalOffer {
    val status: String
    val approvalStatus: String
    val decisionStatus: String
    val pdfSha256: String
}
