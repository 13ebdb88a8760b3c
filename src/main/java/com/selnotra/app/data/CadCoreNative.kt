/*
 * Loads the selnotra_cadcore native library at most once per process, using double-checked locking
 * on volatile flags, and keeps the failure message. It also exposes two JNI calls that need the
 * library loaded first.
 */
package com.selnotra.app.data

object CadCoreNative {
    @Volatile
    private var loaded: Boolean = false
    @Volatile
    private var loadError: String? = null

    fun ensureLoaded(): Boolean {
        if (loaded) return true
        synchronized(this) {
            if (loaded) return true
            return try {
                System.loadLibrary("selnotra_cadcore")
                loaded = true
                true
            } catch (error: Throwable) {
                loadError = error.message
                false
            }
        }
    }

    /**
     * The native isAvailable is called only after loading succeeds.
     */
    fun available(): Boolean = ensureLoaded() && isAvailable()

    fun loadErrorMessage(): String? = loadError

    @JvmStatic
    external fun isAvailable(): Boolean

    @JvmStatic
    external fun reportJson(stepPath: String, companionPath: String?): String?
}
