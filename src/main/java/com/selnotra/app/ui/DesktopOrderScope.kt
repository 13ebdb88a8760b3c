package com.selnotra.app.ui

/**
 * Which part of the order list the ORDERS screen shows: everything, the requests still waiting for
 * an order, or the orders.
 */
enum class DesktopOrderScope { ALL, REQUESTS, ORDERS }
