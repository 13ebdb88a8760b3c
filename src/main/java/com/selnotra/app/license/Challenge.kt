package com.selnotra.app.license

/** A server challenge that the device key signs as proof. */
class Challenge(val id: String, val nonce: ByteArray)
