package com.selnotra.app.license

/**
 * Hands a login session (token) over in memory for the same server and a matching role.
 * Single-use: when consumed it is cleared so it is not reusable. The token is not persisted
 * and is gone when the app process dies.
 */
object SharedLogin {

    data class Entry(
        val server: String,
        val token: String,
        val userId: String,
        val shopId: String,
        val role: String,
        /**
         * 고객사 정보를 핸드오프에 함께 실어 나르는 필드입니다. 비면 일반 shop 세션입니다.
         */
        val customerId: String = "",
        val customerCompany: String = "",
        val customerEmail: String = "",
        val sessionId: String = "",
        val atMs: Long = System.currentTimeMillis(),
    ) {
        // 토큰이 로그에 찍히지 않도록 토큰은 빼고 출력.
        override fun toString(): String = "SharedLogin.Entry(server=$server, role=$role, shopId=$shopId)"
    }

    /** How long a remembered login may be handed off (11h). */
    const val MAX_AGE_MS = 11 * 60 * 60 * 1000L

    @Volatile private var entry: Entry? = null

    /** URL equality key — ignores trailing `/` differences and the `/v1` difference. */
    fun serverKey(url: String): String =
        url.trim().trimEnd('/').removeSuffix("/v1").trimEnd('/').lowercase()

    fun remember(e: Entry) {
        entry = e.copy(server = serverKey(e.server))
    }

    /** Stores a handoff entry for [baseUrl] built from [s]. */
    fun remember(baseUrl: String, s: ServerSession) {
        // The customer fields stay empty, so this is a plain shop session. atMs is taken now.
        remember(
            Entry(
                server = baseUrl,
                token = s.token,
                userId = s.userId,
                shopId = s.shopId,
                role = s.role,
            )
        )
    }

    /**
     * Returns the handoff entry if the server + matching role + not expired (11h). On a miss returns null;
     * on expiry it removes the entry.
     */
    fun entry(baseUrl: String, roles: Set<String>, nowMs: Long = System.currentTimeMillis()): Entry? {
        val e = entry ?: return null
        // Negative ages count as expired too, so an atMs later than nowMs (clock moved back)
        // clears the entry. E.g. atMs 5000, nowMs 3000 gives -2000, outside the range.
        val nowValid = nowMs - e.atMs in 0..MAX_AGE_MS
        if (!nowValid) {
            entry = null
            return null
        }
        // A server or role mismatch returns null but keeps the entry for another caller; only
        // expiry clears it.
        return if (e.server == serverKey(baseUrl) && e.role in roles) e else null
    }

    /** entry → ServerSession shape. */
    fun session(baseUrl: String, roles: Set<String>, nowMs: Long = System.currentTimeMillis()): ServerSession? =
        entry(baseUrl, roles, nowMs)?.let { ServerSession(it.token, it.userId, it.shopId, it.role) }

    /**
     * Disposes the entry. If [token] is given, removes it only if it is the same token.
     */
    fun forget(token: String? = null) {
        val e = entry ?: return
        // A null token clears whatever entry is held.
        if (token == null || e.token == token) entry = null
    }

    /**
     * Single-use — returns the entry and clears it (null if none).
     */
    fun take(): Entry? {
        val e = entry
        entry = null
        return e
    }
}
