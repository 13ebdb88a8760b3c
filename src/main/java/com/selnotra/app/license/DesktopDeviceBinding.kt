package com.selnotra.app.license

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import java.io.File

/**
 * The desktop machine as binding target: a device key kept under the data root, the clock
 * since the OS booted, the boot id and the machine id (sent only with the operator's consent).
 */
class DesktopDeviceBinding(dataRoot: File) : DeviceBinding {

    private val os = System.getProperty("os.name").orEmpty().lowercase()

    override val platform: String = when {
        os.startsWith("windows") -> "WINDOWS"
        os.startsWith("mac") -> "MACOS"
        else -> "LINUX"
    }

    override val keys: DeviceKeyStore = FileDeviceKeyStore(File(dataRoot, "license"))

    /** A check value of the machine id, never the id itself. */
    override fun deviceIdentifier(): String? {
        val raw = runCatching {
            when (platform) {
                "WINDOWS" -> Advapi32Util.registryGetStringValue(
                    WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Cryptography", "MachineGuid", WinNT.KEY_WOW64_64KEY
                )
                "MACOS" -> ProcessBuilder("ioreg", "-rd1", "-c", "IOPlatformExpertDevice").start()
                    .inputStream.bufferedReader().readText()
                    .let { Regex("\"IOPlatformUUID\" = \"([^\"]+)\"").find(it)?.groupValues?.get(1) }
                else -> listOf("/etc/machine-id", "/var/lib/dbus/machine-id").map(::File)
                    .firstOrNull { it.isFile }?.readText()
            }
        }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return LeaseFormat.b64u(LeaseFormat.sha256("selnotra-device:$raw".toByteArray()))
    }

    /** Milliseconds since the OS booted, the same for every process of this boot. */
    override fun monotonicMs(): Long = when (platform) {
        "WINDOWS" -> Kernel32.INSTANCE.GetTickCount64()
        "MACOS" -> MacClock.INSTANCE.clock_gettime_nsec_np(CLOCK_MONOTONIC_MAC) / 1_000_000
        else -> (File("/proc/uptime").readText().trim().substringBefore(' ').toDouble() * 1000).toLong()
    }

    override fun bootId(): String {
        if (platform == "LINUX") {
            runCatching { File("/proc/sys/kernel/random/boot_id").readText().trim() }.getOrNull()
                ?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        // The boot instant, rounded to 10 s, stands for the boot where the OS gives no id.
        return "boot-" + (wallClockMs() - monotonicMs()) / 10_000
    }

    private interface MacClock : Library {
        fun clock_gettime_nsec_np(clockId: Int): Long

        companion object {
            val INSTANCE: MacClock by lazy { Native.load("c", MacClock::class.java) }
        }
    }

    private companion object {
        const val CLOCK_MONOTONIC_MAC = 6
    }
}

/** The device key as PKCS#8 and SPKI files in [folder]. */
private class FileDeviceKeyStore(private val folder: File) : DeviceKeyStore {
    private val privateFile = File(folder, "device-key.p8")
    private val publicFile = File(folder, "device-key.spki")
    private var cached: DeviceKey? = null

    @Synchronized
    override fun load(): DeviceKey? {
        cached?.let { return it }
        if (!privateFile.isFile || !publicFile.isFile) return null
        cached = runCatching { SoftwareDeviceKey.fromPkcs8(privateFile.readBytes(), publicFile.readBytes()) }.getOrNull()
        return cached
    }

    @Synchronized
    override fun create(): DeviceKey {
        val key = SoftwareDeviceKey.generate()
        folder.mkdirs()
        privateFile.writeBytes(key.privatePkcs8())
        privateFile.setReadable(false, false)
        privateFile.setReadable(true, true)
        publicFile.writeBytes(key.publicSpki)
        cached = key
        return key
    }

    @Synchronized
    override fun delete() {
        cached = null
        privateFile.delete()
        publicFile.delete()
    }
}
