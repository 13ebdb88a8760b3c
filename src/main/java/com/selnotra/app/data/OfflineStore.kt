package com.selnotra.app.data

import com.selnotra.app.domain.AddOnCanonical
import com.selnotra.app.domain.AddOnCatalog
import com.selnotra.app.domain.AddOnCatalogChange
import com.selnotra.app.domain.AddOnCatalogs
import com.selnotra.app.domain.AppLanguage
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AppUserRole
import com.selnotra.app.domain.LicenseStorage
import com.selnotra.app.domain.UserMode
import java.io.File
import java.util.Properties
import org.json.JSONArray
import org.json.JSONObject

class OfflineStore(
    baseDir: File = AppDataPaths.root(),
) : LicenseStorage {
    private val dir = baseDir
    private val file = File(dir, "prefs.properties")
    private val props = Properties()
    private val lock = Any()
    private var batchDepth = 0
    private var dirty = false

    init {
        dir.mkdirs()
        if (file.exists()) {
            file.reader(Charsets.UTF_8).use { props.load(it) }
        }
        // A missing file means a fresh profile, so it is flagged for demo seeding.
        if (!file.exists()) {
            props.setProperty("demo_seed_new_profile", "true")
        } else if (props.getProperty("demo_seed_choice").isNullOrBlank() && props.getProperty("demo_seed_new_profile") != "true") {
            props.setProperty("demo_seed_choice", "no")
        }
    }

    fun profileRoot(): File = dir

    fun saveRestoreBackup(
        json: String,
        password: String = "",
        now: Long = System.currentTimeMillis(),
    ): File {
        val folder = File(dir, "restore-backups")
        folder.mkdirs()
        // Passwords shorter than 8 characters, including the empty default, write the JSON
        // unsealed.
        val sealed = password.length >= 8
        // The name carries only the millisecond timestamp, so two backups with the same `now`
        // overwrite each other.
        val target = File(
            folder,
            if (sealed) "vor-wiederherstellung-$now.versiegelt.json" else "vor-wiederherstellung-$now.json",
        )
        target.writeText(if (sealed) ShopPackSeal.seal(json, password) else json, Charsets.UTF_8)
        return target
    }

    // Writes to a temporary file first and then moves it over the real one,
    // falling back to a non-atomic move where atomic moves are not supported.
    private fun persist() {
        synchronized(lock) {
            val tmp = File(dir, "prefs.properties.tmp")
            tmp.outputStream().use { out ->
                val writer = out.writer(Charsets.UTF_8)
                props.store(writer, "SelnoTra desktop")
                writer.flush()
                // Flushes to disk before the rename, so the file that replaces prefs.properties is
                // never partly written.
                out.fd.sync()
            }
            runCatching {
                java.nio.file.Files.move(
                    tmp.toPath(),
                    file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                )
            }.onFailure {
                java.nio.file.Files.move(
                    tmp.toPath(),
                    file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                )
            }
            dirty = false
        }
    }

    // Groups several writes so the file is persisted only once, after the outermost block ends.
    private fun <T> edit(block: () -> T): T =
        synchronized(lock) {
            // Batches may nest. Only the outermost block, at depth 0, writes the file.
            batchDepth += 1
            try {
                block()
            } finally {
                batchDepth -= 1
                if (batchDepth == 0 && dirty) {
                    persist()
                }
            }
        }

    private fun getPrefString(key: String, default: String = ""): String = props.getProperty(key, default) ?: default

    private fun setPref(key: String, value: String) {
        synchronized(lock) {
            props.setProperty(key, value)
            // Outside a batch every call rewrites the whole properties file.
            if (batchDepth > 0) {
                dirty = true
            } else {
                persist()
            }
        }
    }

    /**
     * A stored value that is not a valid number yields the default instead of throwing.
     */
    private fun getPrefInt(key: String, default: Int): Int = getPrefString(key, default.toString()).toIntOrNull() ?: default

    private fun getPrefLong(key: String, default: Long): Long = getPrefString(key, default.toString()).toLongOrNull() ?: default

    /**
     * Any value other than "true", in any case, reads as false. This includes a missing key.
     */
    private fun getPrefBoolean(key: String): Boolean = getPrefString(key, "false").equals("true", ignoreCase = true)

    fun loadMode(): UserMode = UserMode.fromStored(getPrefString("mode", "CUSTOMER"))

    fun saveMode(mode: UserMode) = setPref("mode", mode.name)

    fun loadDarkMode(): Boolean {
        return getPrefBoolean("dark_mode")
    }

    fun saveDarkMode(enabled: Boolean) {
        setPref("dark_mode", enabled.toString())
    }

    fun loadUsers(): List<AppUser> {
        // JSON that cannot be parsed yields an empty list. Within a valid array, entries that are
        // not objects or lack id, username, passwordHash or salt are dropped one by one.
        return runCatching {
            val array = JSONArray(getPrefString("app_users", "[]").ifBlank { "[]" })
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                runCatching {
                    AppUser(
                        id = item.getString("id"),
                        username = item.getString("username"),
                        passwordHash = item.getString("passwordHash"),
                        salt = item.getString("salt"),
                        role = AppUserRole.fromStored(item.optString("role")),
                        displayName = item.optString("displayName"),
                        email = item.optString("email"),
                        street = item.optString("street"),
                        zip = item.optString("zip"),
                        city = item.optString("city"),
                        countryCode = item.optString("countryCode", "DE").ifBlank { "DE" },
                        vatId = item.optString("vatId"),
                        phone = item.optString("phone"),
                        logoPath = item.optString("logoPath"),
                        active = item.optBoolean("active", true),
                        serverUserId = item.optString("serverUserId"),
                        serverShopId = item.optString("serverShopId"),
                        serverCustomerId = item.optString("serverCustomerId"),
                    )
                }.getOrNull()
            }
        }.getOrDefault(emptyList())
    }

    fun saveUsers(users: List<AppUser>) {
        val array = JSONArray()
        users.forEach { user ->
            array.put(
                JSONObject().apply {
                    put("id", user.id)
                    put("username", user.username)
                    put("passwordHash", user.passwordHash)
                    put("salt", user.salt)
                    put("role", user.role.name)
                    put("displayName", user.displayName)
                    put("email", user.email)
                    put("street", user.street)
                    put("zip", user.zip)
                    put("city", user.city)
                    put("countryCode", user.countryCode)
                    put("vatId", user.vatId)
                    put("phone", user.phone)
                    put("logoPath", user.logoPath)
                    put("active", user.active)
                    put("serverUserId", user.serverUserId)
                    put("serverShopId", user.serverShopId)
                    put("serverCustomerId", user.serverCustomerId)
                },
            )
        }
        setPref("app_users", array.toString())
    }

    /**
     * Until a language is saved, it follows the system language on every load.
     */
    fun loadLanguage(): AppLanguage =
        AppLanguage.fromStored(getPrefString("language", AppLanguage.fromSystem().name))

    fun saveLanguage(language: AppLanguage) {
        setPref("language", language.name)
    }

    fun loadPendingOfferDecisions(): List<PendingOfferDecision> =
        PendingOfferDecision.listFromJson(getPrefString("pending_offer_decisions", "[]"))

    fun loadAddOnCatalog(): AddOnCatalog =
        AddOnCodec.catalogFromJson(getPrefString("addon_catalog"))

    fun loadAddOnChanges(): List<AddOnCatalogChange> =
        AddOnCodec.changesFromJson(getPrefString("addon_catalog_changes", "[]"))

    fun saveAddOnCatalog(
        next: AddOnCatalog,
        by: String,
        now: Long = System.currentTimeMillis(),
    ): AddOnCatalog {
        val before = loadAddOnCatalog()
        val fingerprint = AddOnCanonical.fingerprint(next.services)
        // Identical services at the same version count as no change. The stored catalog is
        // returned without writing or logging anything.
        if (fingerprint == before.fingerprint && next.version == before.version) {
            return before
        }
        // The new version always exceeds both versions: before 4 and next 2 give 5.
        val stored = next.copy(
            maxOf(before.version, next.version) + 1,
            now,
            by,
            fingerprint,
        )
        val change = AddOnCatalogChange(
            stored.version,
            now,
            by,
            fingerprint,
            AddOnCatalogs.changeSummary(before, stored),
        )
        // Catalog, change log and kept version are written in one file write.
        edit {
            setPref("addon_catalog", AddOnCodec.catalogToJson(stored).toString())
            // This reads the log before this call adds to it, so the change is appended exactly
            // once.
            setPref("addon_catalog_changes", AddOnCodec.changesToJson(loadAddOnChanges() + change).toString())
            keepAddOnVersion(stored)
        }
        return stored
    }

    fun confirmAddOnCatalog(catalog: AddOnCatalog) {
        edit {
            setPref("addon_catalog", AddOnCodec.catalogToJson(catalog).toString())
            keepAddOnVersion(catalog)
        }
    }

    fun addOnPublished(): OfflineStore.AddOnPublished? {
        val version = getPrefInt("addon_published_version", 0)
        // A missing, non-numeric or non-positive version means nothing is published.
        if (version <= 0) {
            return null
        }
        return OfflineStore.AddOnPublished(
            version,
            getPrefLong("addon_published_at", 0L),
            getPrefString("addon_published_fingerprint"),
        )
    }
}
