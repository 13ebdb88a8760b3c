package com.selnotra.app.ui

/**
 * The figures for the customer's cockpit: [openRequests], [offers], [activeOrders] and [shipped].
 */
data class CustomerFigures(val openRequests: Int, val offers: Int, val activeOrders: Int, val shipped: Int)
