/*
 * Manages local user accounts: creating, editing, deleting and logging in users, hashing and
 * checking passwords, and matching accounts to server identities and quotes. Methods take the
 * current lists as parameters and hand back new copies in a Result or a nullable value, and
 * nothing here stores them; the only shared state is the login refusal message and the id counter.
 * New passwords get salted PBKDF2-SHA256 hashes tagged with their round count, older untagged
 * hashes are still checked with salted SHA-256, and needsRehash reports those so a caller can
 * store a fresh hash through withPassword. Per-role account limits come from LicenseCheck in
 * create, updateAccount and login.
 */
package com.selnotra.app.domain

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object AppAuth {
    /**
     * Set only by login: cleared at the start of each call, then set to the LicenseCheck message
     * when the credentials matched but the license refused. Callers read it after a null login
     * result to tell a refusal from wrong credentials. Volatile makes the latest write visible
     * across threads, but two concurrent logins still overwrite each other's value.
     */
    @Volatile
    var lastLoginRefusal: String? = null
        private set

    /** Links are matched only by stable server-issued identifiers. */
    fun linkedServerAccount(
        users: List<AppUser>,
        serverUserId: String,
        serverShopId: String,
        serverCustomerId: String = ""
    ): AppUser? {
        // Blank ids return null, so accounts whose server fields are still empty are never matched
        // by an empty lookup.
        if (serverUserId.isBlank() || serverShopId.isBlank()) return null
        return users.find {
            it.serverUserId == serverUserId &&
                it.serverShopId == serverShopId &&
                (serverCustomerId.isBlank() || it.serverCustomerId == serverCustomerId)
        }
    }

    fun syncLinkedServerAccount(
        user: AppUser,
        serverUserId: String,
        serverShopId: String,
        serverCustomerId: String,
        username: String,
        email: String,
        displayName: String,
        role: String,
        active: Boolean
    ): Result<AppUser> {
        // Only CUSTOMER is checked here, and only when the local account already has a customer
        // id; an empty local id accepts the server's, which the copy below then stores.
        val roleMatches =
            role != "CUSTOMER" ||
                user.serverCustomerId.isBlank() ||
                user.serverCustomerId == serverCustomerId
        if (
            user.serverUserId != serverUserId ||
            user.serverShopId != serverShopId ||
            !roleMatches
        ) {
            return Result.failure(
                SecurityException("Serverkonto stimmt nicht mit der expliziten lokalen Zuordnung überein.")
            )
        }
        // The role string must equal an enum name exactly, so "customer" in lowercase fails.
        val userRole = AppUserRole.entries.find { it.name == role }
            ?: return Result.failure(IllegalArgumentException("Server hat eine unbekannte Benutzerrolle geliefert."))
        // Server values overwrite the profile fields; id, password hash, salt, country code and
        // VAT id stay as they were.
        return Result.success(
            user.copy(
                username = username,
                role = userRole,
                displayName = displayName,
                email = email,
                active = active,
                serverUserId = serverUserId,
                serverShopId = serverShopId,
                serverCustomerId = serverCustomerId
            )
        )
    }

    /**
     * idLock guards idSequence so concurrent callers always receive distinct sequence numbers.
     */
    private val idLock = Any()
    private var idSequence = 0L

    private fun nextUserId(existing: List<AppUser>): String {
        // The ids of existing users seed the set, so a colliding candidate loops with the next
        // sequence number. Example: nanoTime 255 in base 36 is "73", so sequence 4 gives "U-73-4".
        val used = existing.map { it.id }.toMutableSet()
        while (true) {
            val sequence = synchronized(idLock) { idSequence += 1; idSequence }
            val candidate = "U-${System.nanoTime().toString(36)}-$sequence"
            if (used.add(candidate)) return candidate
        }
    }

    /**
     * Example: " Anna.B " becomes "anna.b"; create and updateAccount store this form, and login
     * compares against it.
     */
    fun normalize(username: String): String = username.trim().lowercase()

    fun create(
        username: String,
        password: String,
        role: AppUserRole,
        displayName: String,
        email: String = "",
        existing: List<AppUser> = emptyList(),
        countryCode: String = "DE",
        vatId: String = ""
    ): Result<AppUser> {
        val validationError = validate(username, password, displayName, existing)
        if (validationError.isNotBlank()) return Result.failure(IllegalArgumentException(validationError))
        // A non-null message from LicenseCheck means the role's limit is reached and becomes the
        // failure text.
        LicenseCheck.accountLimitReached(role, existing)?.let { return Result.failure(IllegalArgumentException(it)) }
        // 16 random bytes become a 32-character hex salt, and the hex string's UTF-8 bytes, not
        // the raw bytes, feed PBKDF2.
        val saltBytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val salt = saltBytes.joinToString("") { "%02x".format(it) }
        return Result.success(
            AppUser(
                id = nextUserId(existing),
                username = normalize(username),
                passwordHash = hash(password, salt),
                salt = salt,
                role = role,
                displayName = displayName.trim(),
                email = email.trim(),
                countryCode = if (role == AppUserRole.CUSTOMER) countryCode.ifBlank { "DE" } else "DE",
                vatId = if (role == AppUserRole.CUSTOMER) vatId.trim() else ""
            )
        )
    }

    /**
     * Checks only the length, not the old password; changePassword adds that check. Each call
     * draws a new salt.
     */
    fun withPassword(user: AppUser, password: String): Result<AppUser> {
        if (password.length < 6) {
            return Result.failure(IllegalArgumentException("Das Passwort braucht mindestens sechs Zeichen."))
        }
        val saltBytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val salt = saltBytes.joinToString("") { "%02x".format(it) }
        return Result.success(user.copy(passwordHash = hash(password, salt), salt = salt))
    }

    /** Updates account data while preserving the password hash and user id. */
    fun updateAccount(
        user: AppUser,
        username: String,
        displayName: String,
        email: String,
        role: AppUserRole,
        existing: List<AppUser>,
        canManageUsers: Boolean,
        actorUserId: String? = null
    ): Result<AppUser> {
        // Checks run in order and the first failing one is returned.
        if (!canManageUsers) return Result.failure(SecurityException("Nur Technik darf Benutzerkonten bearbeiten."))
        if (existing.none { it.id == user.id }) return Result.failure(IllegalArgumentException("Benutzerkonto wurde nicht gefunden."))
        val normalized = normalize(username)
        if (normalized.length < 3 || !normalized.all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }) {
            return Result.failure(IllegalArgumentException("Benutzername: mindestens drei Zeichen, nur Buchstaben, Zahlen, Punkt, Unterstrich oder Bindestrich."))
        }
        // Both sides are normalized and the user itself is skipped, so keeping the current name
        // passes.
        if (existing.any { it.id != user.id && normalize(it.username) == normalized }) {
            return Result.failure(IllegalArgumentException("Dieser Benutzername ist schon vergeben."))
        }
        if (displayName.trim().isBlank()) return Result.failure(IllegalArgumentException("Bitte Firma oder Namen eintragen."))
        // Only a role change is refused for the acting user; other fields of the own account may
        // still change.
        if (actorUserId == user.id && role != user.role) {
            return Result.failure(IllegalArgumentException("Die eigene Rolle kann hier nicht geändert werden."))
        }
        if (role != user.role) {
            // The limit is checked against the list without this user, so its old role is not
            // counted; an unchanged role skips the check.
            LicenseCheck.accountLimitReached(role, existing.filterNot { it.id == user.id })
                ?.let { return Result.failure(IllegalArgumentException(it)) }
        }
        // Active flag, password and server ids are not touched here.
        return Result.success(
            user.copy(
                username = normalized,
                displayName = displayName.trim(),
                email = email.trim(),
                role = role
            )
        )
    }

    fun changePassword(user: AppUser, current: String, next: String): Result<AppUser> {
        if (!verify(user, current)) return Result.failure(IllegalArgumentException("Das bisherige Passwort stimmt nicht."))
        return withPassword(user, next)
    }

    /**
     * Replacement lists for the caller to store in place of its users, orders and notices.
     */
    data class DeletedAccount(
        val users: List<AppUser>,
        val orders: List<LocalOrder>,
        val notices: List<ShopNotice>
    )

    /** Requires password confirmation and removes the account's data. */
    fun deleteOwnAccount(
        user: AppUser,
        password: String,
        users: List<AppUser>,
        orders: List<LocalOrder>,
        notices: List<ShopNotice>
    ): Result<DeletedAccount> {
        if (!verify(user, password)) {
            return Result.failure(IllegalArgumentException("Das bisherige Passwort stimmt nicht."))
        }
        val nextUsers = users.filterNot { it.id == user.id }
        val nextOrders = when (user.role) {
            // Customer orders in REQUESTED or REVIEW are dropped; the rest keep their data but
            // lose company, email and owner, so visibleOrders no longer shows them to any
            // customer.
            AppUserRole.CUSTOMER -> orders.mapNotNull { order ->
                if (order.ownerUserId != user.id) order
                // Open requests disappear with the account; later orders are kept anonymized.
                else if (order.status == OrderStatus.REQUESTED ||
                    order.status == OrderStatus.REVIEW
                ) {
                    null
                } else {
                    order.copy(
                        company = "Gelöschtes Konto",
                        email = "",
                        ownerUserId = ""
                    )
                }
            }
            // Shop accounts leave the orders untouched.
            AppUserRole.EMPLOYEE, AppUserRole.OWNER -> orders
        }
        return Result.success(
            DeletedAccount(
                users = nextUsers,
                orders = nextOrders,
                notices = if (user.role == AppUserRole.CUSTOMER) {
                    // Notices are removed only for customers; shop accounts keep all notices.
                    notices.filterNot { it.ownerUserId == user.id }
                } else notices
            )
        )
    }

    fun login(users: List<AppUser>, username: String, password: String, role: AppUserRole): AppUser? {
        val key = normalize(username)
        // Reset before the lookup so a refusal from an earlier call does not survive a failed
        // attempt.
        lastLoginRefusal = null
        // Only active accounts with the requested role match, compared against the stored
        // normalized username.
        val user = users.firstOrNull { it.active && it.role == role && it.username == key } ?: return null
        if (!verify(user, password)) return null
        // The license is consulted only after the password verifies.
        lastLoginRefusal = LicenseCheck.loginRefusal(user, users)
        return if (lastLoginRefusal == null) user else null
    }

    fun verify(user: AppUser, password: String): Boolean {
        val expected = if (user.passwordHash.startsWith(PBKDF2_TAG + ":")) {
            // For "pbkdf2-sha256:120000:<hex>", the second field gives 120000 rounds; a missing,
            // non-numeric or non-positive count returns false.
            val rounds = user.passwordHash.split(':').getOrNull(1)?.toIntOrNull() ?: return false
            if (rounds <= 0) return false
            // Uses the round count from the stored hash, so hashes made with other counts still
            // verify.
            pbkdf2(password, user.salt, rounds)
        } else {
            // Hashes without the PBKDF2 prefix use the legacy salted SHA-256 scheme.
            legacyHash(password, user.salt)
        }
        // Constant-time comparison keeps response timing from leaking password prefixes.
        return expected.length == user.passwordHash.length &&
            java.security.MessageDigest.isEqual(
                expected.toByteArray(Charsets.UTF_8),
                user.passwordHash.toByteArray(Charsets.UTF_8)
            )
    }

    /**
     * True for legacy SHA-256 hashes; after a successful login the caller still has the password
     * and can replace the hash through withPassword.
     */
    fun needsRehash(user: AppUser): Boolean =
        !user.passwordHash.startsWith(PBKDF2_TAG + ":")

    fun visibleOrders(orders: List<LocalOrder>, mode: UserMode, user: AppUser?): List<LocalOrder> {
        // Non-customer modes see every order, and a customer without an account id sees none.
        if (!mode.isCustomer) return orders
        val owner = user?.id.orEmpty()
        if (owner.isBlank()) return emptyList()
        return orders.filter { it.ownerUserId == owner }
    }

    /** Resolves the customer account a quote belongs to. */
    fun ownerIdFor(users: List<AppUser>, draft: QuoteDraft): String {
        // Resolution order: an explicit owner that is an existing customer, then a
        // case-insensitive email match, then the company against displayName; "" when nothing
        // matches.
        if (draft.ownerUserId.isNotBlank() && users.any {
                it.id == draft.ownerUserId && it.role == AppUserRole.CUSTOMER
            }) return draft.ownerUserId
        val email = draft.customerEmail.trim().lowercase()
        if (email.isNotBlank()) {
            users.firstOrNull { it.role == AppUserRole.CUSTOMER && it.email.trim().lowercase() == email }
                ?.let { return it.id }
        }
        val company = draft.customerCompany.trim().lowercase()
        if (company.isNotBlank()) {
            return users.firstOrNull {
                it.role == AppUserRole.CUSTOMER && it.displayName.trim().lowercase() == company
            }?.id.orEmpty()
        }
        return ""
    }

    /**
     * Returns "" when valid, otherwise the first failing message, which create checks with
     * isNotBlank.
     */
    private fun validate(username: String, password: String, displayName: String, existing: List<AppUser>): String {
        val key = normalize(username)
        if (key.length < 3 || !key.all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }) {
            return "Benutzername: mindestens drei Zeichen, nur Buchstaben, Zahlen, Punkt, Unterstrich oder Bindestrich."
        }
        if (existing.any { it.username == key }) return "Dieser Benutzername ist schon vergeben."
        if (password.length < 6) return "Das Passwort braucht mindestens sechs Zeichen."
        if (displayName.trim().isBlank()) return "Bitte Firma oder Namen eintragen."
        return ""
    }

    /**
     * New hashes always use PBKDF2_ROUNDS.
     */
    private fun hash(password: String, salt: String): String =
        pbkdf2(password, salt, PBKDF2_ROUNDS)

    // Result format: "pbkdf2-sha256:<rounds>:<hex key>", or "" if key derivation fails.
    private fun pbkdf2(password: String, salt: String, rounds: Int): String {
        val passwordChars = password.toCharArray()
        val saltBytes = salt.toByteArray(Charsets.UTF_8)
        // A 256-bit key gives 32 bytes, written as 64 hex characters.
        val keySpec = PBEKeySpec(passwordChars, saltBytes, rounds, 256)
        return try {
            // runCatching turns a missing algorithm or a key spec error into "", which never
            // equals a stored tagged hash.
            val encoded = runCatching {
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(keySpec).encoded
            }.getOrNull() ?: return ""
            "$PBKDF2_TAG:$rounds:" + encoded.joinToString("") { "%02x".format(it) }
        } finally {
            // Clears the password copy held by the key spec.
            keySpec.clearPassword()
        }
    }

    private fun legacyHash(password: String, salt: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // SHA-256 over "salt:password" in UTF-8, written as 64 hex characters with no prefix,
        // which is how verify tells legacy hashes apart.
        return digest.digest("$salt:$password".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Changing this affects only new hashes, since verify reads the count from each stored hash.
     */
    private const val PBKDF2_ROUNDS = 120_000
    private const val PBKDF2_TAG = "pbkdf2-sha256"
}
