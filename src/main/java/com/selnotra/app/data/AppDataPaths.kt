/*
 * Chooses where the app keeps its data: a fixed folder under the user's home for production, or a
 * folder named by a hash under a separate test folder. root() finds the running bundle from the
 * jpackage launcher path, or else from the resources directory or the process command. It then
 * passes that bundle to resolveRoot, which compares it with known install locations and the
 * Windows Store folder. The internal functions take their inputs as parameters with system
 * defaults, so they can be called with chosen values.
 */
package com.selnotra.app.data

import java.io.File
import java.security.MessageDigest

/** Resolves separate production and isolated-test application data roots. */
object AppDataPaths {
    private const val PRODUCTION_DIR = ".selnotra"
    private const val TEST_DIR = ".selnotra-test"
    private val macBundle = Regex("""\.app(?=[/\\]|$)""", RegexOption.IGNORE_CASE)

    fun root(): File {
        val home = File(System.getProperty("user.home"))
        val launcherBundle = appBundleFromLauncher(System.getProperty("jpackage.app-path"))
        val bundle = launcherBundle ?: runtimeAppBundle()
        return resolveRoot(home, bundle, testProfile = explicitTestProfile())
    }

    /**
     * Test mode is forced by any nonblank licenseServer property, or by profile "test" in any case
     * only when no launcher path is set; profile "TEST" with a jpackage launcher gives false.
     */
    internal fun explicitTestProfile(
        profile: String? = System.getProperty("selnotra.profile"),
        launcher: String? = System.getProperty("jpackage.app-path"),
        licenseServer: String? = System.getProperty("selnotra.licenseServer"),
    ): Boolean =
        (profile.equals("test", ignoreCase = true) && launcher.isNullOrBlank()) ||
            !licenseServer.isNullOrBlank()

    internal fun resolveRoot(
        home: File,
        appBundle: File?,
        testProfile: Boolean = false,
        productionBundles: List<File> = productionBundles(home),
        storeRoot: File? = windowsAppsRoot(),
    ): File {
        val production = File(home, PRODUCTION_DIR)
        // A test profile never reaches production, even from an installed bundle; with no test
        // profile, a null bundle also falls back to production.
        if (!testProfile && (
                appBundle == null ||
                isProductionBundle(appBundle, productionBundles) ||
                isStorePackage(appBundle, storeRoot)
            )
        ) return production
        // Isolate data per bundle for builds that are not installed at a
        // production application location.
        val identity = appBundle?.canonicalFile?.path ?: "explicit-test-profile"
        // Only 12 of the 32 hash bytes are kept, giving a 24-character lowercase hex name, and the
        // same canonical bundle path always maps to the same folder.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(identity.toByteArray(Charsets.UTF_8))
            .take(12)
            .joinToString("") { "%02x".format(it) }
        return File(File(home, TEST_DIR), digest)
    }

    /**
     * Entries for unset or blank environment variables become null and are dropped, so without
     * those variables only the three macOS paths remain.
     */
    internal fun productionBundles(
        home: File,
        env: (String) -> String? = System::getenv,
    ): List<File> = listOf(
        File("/Applications/SelnoTra.app"),
        File(home, "Applications/SelnoTra.app"),
        File(home, "Desktop/SelnoTra/macOS/SelnoTra.app"),
        env("LOCALAPPDATA")?.takeIf(String::isNotBlank)?.let { File(it, "SelnoTra") },
        env("ProgramFiles")?.takeIf(String::isNotBlank)?.let { File(it, "SelnoTra") },
        env("ProgramFiles(x86)")?.takeIf(String::isNotBlank)?.let { File(it, "SelnoTra") },
    ).filterNotNull()

    internal fun windowsAppsRoot(env: (String) -> String? = System::getenv): File? =
        env("ProgramFiles")?.takeIf(String::isNotBlank)?.let { File(it, "WindowsApps") }

    /**
     * Both the name pattern and the parent folder must match; the parent counts if it equals the
     * store root either after canonical resolution or as an absolute path.
     */
    internal fun isStorePackage(bundle: File, storeRoot: File?): Boolean {
        storeRoot ?: return false
        if (!storePackageName.matches(bundle.name)) return false
        val parent = bundle.absoluteFile.parentFile ?: return false
        val actualParent = runCatching { parent.canonicalFile }.getOrElse { parent.absoluteFile }
        val expectedParent = runCatching { storeRoot.canonicalFile }.getOrElse { storeRoot.absoluteFile }
        return actualParent == expectedParent || parent.absoluteFile == storeRoot.absoluteFile
    }

    private fun isProductionBundle(bundle: File, known: List<File>): Boolean {
        // If canonical resolution fails, the absolute path is compared instead, so symlinks are
        // not resolved in that case.
        val actual = runCatching { bundle.canonicalFile }.getOrElse { bundle.absoluteFile }
        return known.any { candidate ->
            val expected = runCatching { candidate.canonicalFile }.getOrElse { candidate.absoluteFile }
            actual == expected
        }
    }

    private fun runtimeAppBundle(): File? {
        val candidates = listOfNotNull(
            System.getProperty("compose.application.resources.dir"),
            ProcessHandle.current().info().command().orElse(null),
        )
        // The first candidate that yields a bundle wins, so the resources directory takes
        // precedence over the process command.
        return candidates.firstNotNullOfOrNull { candidate ->
            appBundleFromPath(candidate)
        }
    }

    internal fun appBundleFromLauncher(launcher: String?): File? {
        val path = launcher?.takeIf(String::isNotBlank) ?: return null
        // The lookahead only accepts ".app" that ends a path segment, and the cut keeps everything
        // through it, so "/Applications/SelnoTra.app/Contents/MacOS/SelnoTra" yields
        // "/Applications/SelnoTra.app".
        macBundle.find(path)?.let { return File(path.substring(0, it.range.last + 1)) }
        // Without a .app segment, the launcher's directory is the bundle; on Windows, "C:\Program
        // Files\SelnoTra\SelnoTra.exe" gives "C:\Program Files\SelnoTra".
        return File(path).absoluteFile.parentFile
    }

    internal fun appBundleFromPath(path: String): File? {
        macBundle.find(path)
            ?.let { return File(path.substring(0, it.range.last + 1)) }

        val file = File(path)
        // Unlike appBundleFromLauncher, a path without .app yields a bundle only when its file
        // name is SelnoTra.exe in any case; any other executable gives null.
        return file.takeIf { it.name.equals(WINDOWS_LAUNCHER, ignoreCase = true) }?.absoluteFile?.parentFile
    }

    private const val WINDOWS_LAUNCHER = "SelnoTra.exe"

    // Microsoft Store package full names look like
    // "<name>_<version>_<arch>_<resourceId>_<publisherId>".
    private val storePackageName = Regex(
        """^[A-Za-z0-9.\-]*SelnoTra[A-Za-z0-9.\-]*_\d+\.\d+\.\d+\.\d+_(x64|x86|arm64|neutral)_[A-Za-z0-9.\-]*_[a-z0-9]{13}$""",
        RegexOption.IGNORE_CASE,
    )
}
