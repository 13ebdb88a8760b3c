/*
 * Lists the three review states an add-on can hold: open, confirmed or rejected.
 */
package com.selnotra.app.domain

enum class AddOnReviewState { OPEN, CONFIRMED, REJECTED }
