/*
 * Chooses where to look for the native cad_report executable. The OS name and architecture strings
 * pick a platform folder and a file name. These are joined into three relative paths, and each is
 * placed under every non-blank root directory.
 */
package com.selnotra.app.data

import java.io.File

/**
 * Native cad_report-Binaries nach OS/Architektur.
 */
object CadReportPaths {

    fun nativeFolder(osName: String, osArch: String): String {
        val os = osName.lowercase()
        val arch = osArch.lowercase()
        // Any architecture string containing "arm" selects an arm64 folder. Windows always maps to
        // windows-x64.
        val isArm = arch.contains("aarch64") || arch.contains("arm")
        return when {
            // "darwin" contains "win", so it is excluded here; otherwise macOS names would be
            // taken for Windows.
            os.contains("win") && !os.contains("darwin") -> "windows-x64"
            os.contains("mac") || os.contains("darwin") ->
                if (isArm) "macos-arm64" else "macos-x64"
            else ->
                if (isArm) "linux-arm64" else "linux-x64"
        }
    }

    fun executableName(osName: String): String {
        val os = osName.lowercase()
        return if (os.contains("win") && !os.contains("darwin")) "cad_report.exe" else "cad_report"
    }

    fun relativeCandidates(osName: String, osArch: String): List<String> {
        val folder = nativeFolder(osName, osArch)
        val exe = executableName(osName)
        return listOf(
            "native/$folder/$exe",
            "desktop/src/main/resources/native/$folder/$exe",
            "src/main/resources/native/$folder/$exe"
        )
    }

    fun candidateFiles(
        osName: String,
        osArch: String,
        resourcesDir: String?,
        userDir: String
    ): List<File> {
        val relative = relativeCandidates(osName, osArch)
        // Blank roots are dropped. The results are ordered by root (resourcesDir first) and then
        // by relative path, giving at most six files.
        val roots = listOfNotNull(
            resourcesDir?.takeIf { it.isNotBlank() },
            userDir.takeIf { it.isNotBlank() }
        )
        return roots.flatMap { root ->
            relative.map { rel -> File(root, rel) }
        }
    }
}
