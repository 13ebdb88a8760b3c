/*
 * Marks an invoice record as a regular invoice or a cancellation.
 */
package com.selnotra.app.domain

enum class InvoiceKind { INVOICE, CANCELLATION }
