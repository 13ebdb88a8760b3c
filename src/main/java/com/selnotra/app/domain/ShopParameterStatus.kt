/*
 * Three states of a shop parameter: unconfirmed standard, confirmed, or missing.
 */
package com.selnotra.app.domain

enum class ShopParameterStatus { STANDARD_UNCONFIRMED, BUSINESS_CONFIRMED, MISSING }
