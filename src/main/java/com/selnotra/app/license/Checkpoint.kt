package com.selnotra.app.license

/** The signed local time checkpoint: effective, wall and monotonic time of one lease. */
data class Checkpoint(
    val lid: String,
    val effMs: Long,
    val wallMs: Long,
    val monoMs: Long,
    val boot: String,
    val skewMs: Long,
)
