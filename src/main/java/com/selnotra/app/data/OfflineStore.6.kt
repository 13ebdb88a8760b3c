package com.selnotra.app.data

import android.content.Context
import com.selnotra.app.domain.CatalogFit
import com.selnotra.app.domain.LicenseStorage
import com.selnotra.app.domain.MachineKind
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.PublishedShopSeed
import com.selnotra.app.domain.ShopNotice
import org.json.JSONArray
import org.json.JSONObject

// Reads and writes shop notices and machine profiles as JSON text and merges seeded machines
// into the stored list.
class OfflineStore(private val appContext: Context) : LicenseStorage {

    fun loadMachines(): List<MachineProfile> {
        val stored = getPrefString("machines")
        // Blank text or any parse failure yields an empty list. One malformed machine, such as a
        // missing maker or forceTons, discards every machine, not just that entry.
        val loaded: List<MachineProfile> = if (stored.isBlank()) emptyList() else runCatching {
            val array = JSONArray(stored)
            buildList(array.length()) {
                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)
                    add(
                        MachineProfile(
                            maker = o.getString("maker"),
                            model = o.getString("model"),
                            forceTons = o.getInt("forceTons"),
                            workingLengthMm = o.getInt("workingLengthMm"),
                            quantity = o.optInt("quantity", 1),
                            toolingSystem = o.optString("toolingSystem", "Universal"),
                            kind = runCatching {
                                // Absent or unrecognised kind names fall back to PRESS_BRAKE
                                // instead of failing the whole load.
                                MachineKind.valueOf(o.optString("kind", MachineKind.PRESS_BRAKE.name))
                            }.getOrDefault(MachineKind.PRESS_BRAKE),
                            internalName = o.optString("internalName", ""),
                            location = o.optString("location", ""),
                            laserPowerKw = o.optDouble("laserPowerKw", 0.0),
                            maxThicknessMm = o.optDouble("maxThicknessMm", 0.0),
                            daylightMm = o.optDouble("daylightMm", 0.0),
                            throatDepthMm = o.optDouble("throatDepthMm", 0.0),
                            equipmentOrigin = o.optString("equipmentOrigin", ""),
                            backgaugeTravelMm = o.optDouble("backgaugeTravelMm", 0.0),
                            backgaugeFingerMm = o.optDouble("backgaugeFingerMm", 0.0),
                            sideFrameGapMm = o.optDouble("sideFrameGapMm", 0.0),
                            maxProfileMm = o.optDouble("maxProfileMm", 0.0),
                            machineId = o.optString("machineId", ""),
                            active = o.optBoolean("active", true),
                            hourlyRateCents = o.optString("hourlyRateCents", ""),
                            setupTimeMin = o.optString("setupTimeMin", ""),
                            cutSpeedMmMin = o.optString("cutSpeedMmMin", ""),
                            secondsPerBend = o.optString("secondsPerBend", ""),
                            maxThicknessByGroupMm = o.optJSONObject("maxThicknessByGroupMm")
                                ?.let { g -> g.keys().asSequence().associateWith { k -> g.optDouble(k, 0.0) }.filterValues { it > 0.0 } }
                                ?: emptyMap(),
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
        // A stored list that CatalogFit.isCatalogDump flags is dropped here, so seeding and
        // callers start from an empty list instead.
        val sanitized = if (CatalogFit.isCatalogDump(loaded)) emptyList() else loaded
        // The seed merge runs once: seedDone clears the pending flag right after withMachines, so
        // later loads return the stored list as is.
        val resolved = if (seedPending("machines")) {
            PublishedShopSeed.withMachines(sanitized).also { seedDone("machines") }
        } else sanitized
        // Prefs are rewritten only when seeding changed the list. A flagged dump with no pending
        // seed is not overwritten and is filtered again on every load.
        if (resolved != sanitized) saveMachines(resolved)
        return resolved
    }

    /**
     * Replaces the whole stored list. Keys must match those read in loadMachines.
     */
    fun saveMachines(machines: List<MachineProfile>) {
        val array = JSONArray()
        machines.forEach { profile ->
            array.put(
                JSONObject().apply {
                    put("maker", profile.maker)
                    put("model", profile.model)
                    put("forceTons", profile.forceTons)
                    put("workingLengthMm", profile.workingLengthMm)
                    put("quantity", profile.quantity)
                    put("toolingSystem", profile.toolingSystem)
                    put("kind", profile.kind.name)
                    put("internalName", profile.internalName)
                    put("location", profile.location)
                    put("laserPowerKw", profile.laserPowerKw)
                    put("maxThicknessMm", profile.maxThicknessMm)
                    put("daylightMm", profile.daylightMm)
                    // The group map is written only when non-empty; on load, entries at or below
                    // 0.0 are dropped and a missing key becomes an empty map.
                    if (profile.maxThicknessByGroupMm.isNotEmpty()) {
                        put("maxThicknessByGroupMm", JSONObject(profile.maxThicknessByGroupMm))
                    }
                    put("throatDepthMm", profile.throatDepthMm)
                    put("equipmentOrigin", profile.equipmentOrigin)
                    put("backgaugeTravelMm", profile.backgaugeTravelMm)
                    put("backgaugeFingerMm", profile.backgaugeFingerMm)
                    put("sideFrameGapMm", profile.sideFrameGapMm)
                    put("maxProfileMm", profile.maxProfileMm)
                    // Persists stableId() rather than the raw machineId, so the id read back on
                    // the next load is the derived one.
                    put("machineId", profile.stableId())
                    put("active", profile.active)
                    put("hourlyRateCents", profile.hourlyRateCents)
                    put("setupTimeMin", profile.setupTimeMin)
                    put("cutSpeedMmMin", profile.cutSpeedMmMin)
                    put("secondsPerBend", profile.secondsPerBend)
                },
            )
        }
        setPref("machines", array.toString())
    }

    fun loadNotices(): List<ShopNotice> =
        runCatching {
            // A missing or blank value is read as an empty array.
            val o = JSONArray(getPrefString("shop_notices", "[]").ifBlank { "[]" })
            buildList {
                for (i in 0 until o.length()) {
                    // Array entries that are not objects are skipped.
                    val it = o.optJSONObject(i) ?: continue
                    // Each notice is parsed on its own, so an entry without an id is skipped while
                    // the rest still load.
                    runCatching {
                        add(
                            ShopNotice(
                                id = it.getString("id"),
                                orderId = it.optString("orderId"),
                                ownerUserId = it.optString("ownerUserId"),
                                title = it.optString("title"),
                                detail = it.optString("detail"),
                                createdAt = it.optLong("createdAt"),
                            ),
                        )
                    }
                }
            }
        }.getOrDefault(emptyList())

    /**
     * Overwrites all stored notices with this list.
     */
    fun saveNotices(notices: List<ShopNotice>) {
        val a = JSONArray()
        notices.forEach {
            a.put(
                JSONObject().apply {
                    put("id", it.id)
                    put("orderId", it.orderId)
                    put("ownerUserId", it.ownerUserId)
                    put("title", it.title)
                    put("detail", it.detail)
                    put("createdAt", it.createdAt)
                },
            )
        }
        setPref("shop_notices", a.toString())
    }

}
