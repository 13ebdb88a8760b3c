package com.selnotra.app.license

/** A server session with its token, user, shop and role. */
data class ServerSession(val token: String, val userId: String, val shopId: String, val role: String)
