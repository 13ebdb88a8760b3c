/*
 * Takes one still image from the default camera into a given file and returns null on success or a
 * user-facing message on failure. On macOS, capture runs a Swift/AVFoundation program embedded as
 * SOURCE, which is compiled once into the app's tools folder. Elsewhere it asks ffmpeg for one
 * frame from a DirectShow or V4L2 device. Each external process runs with a timeout.
 */
package com.selnotra.desktop

import com.selnotra.app.data.AppDataPaths
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

// Einzelbild-Aufnahme auf dem Desktop. Auf dem Mac wird das Swift-Aufnahmeprogramm
// erst bei Bedarf kompiliert; sonst nimmt ffmpeg das Bild auf.
object DesktopCamera {
    /**
     * Success is judged only by a non-empty dest file, so a helper's error text is returned only
     * when no image landed.
     */
    fun capture(dest: File): String? {
        dest.parentFile?.mkdirs()
        val os = System.getProperty("os.name").orEmpty().lowercase()
        val err = when {
            os.contains("mac") -> macShot(dest)
            os.contains("win") -> ffmpegShot(dest, windowsInput())
            else -> ffmpegShot(dest, "v4l2:/dev/video0")
        }
        return if (dest.isFile && dest.length() > 0L) null
        else err ?: "Keine Kameraaufnahme."
    }

    private fun macShot(dest: File): String? {
        val binary = swiftBinary()
            ?: return "Die Mac-Kamera konnte nicht vorbereitet werden."
        val proc = ProcessBuilder(binary.absolutePath, dest.absolutePath).redirectErrorStream(true).start()
        // Output is drained on a separate thread while waiting so the child cannot stall on a full
        // pipe.
        var out = ""
        // Written on the drain thread and read only after join, so the text is complete when the
        // exit value is checked.
        val drain = thread(isDaemon = true) { out = proc.inputStream.readBytes().toString(Charsets.UTF_8) }
        if (!proc.waitFor(12, TimeUnit.SECONDS)) {
            proc.destroyForcibly()
            return "Die Kamera hat nicht rechtzeitig geantwortet."
        }
        drain.join()
        if (proc.exitValue() != 0) {
            // Before a non-zero exit, the Swift helper prints one short reason, such as no camera,
            // empty frame, write failed or timeout, so its first non-blank line becomes the
            // message.
            return out.lineSequence().firstOrNull { it.isNotBlank() }
                ?: "Keine Kamera verfügbar. Bitte ein Foto aus der Mediathek wählen."
        }
        return null
    }

    /**
     * Takes the destination path as its only argument. It ends its run loop after eight seconds,
     * which is below the caller's twelve-second limit.
     */
    private const val SOURCE = """
import AVFoundation
import Foundation

final class Shot: NSObject, AVCapturePhotoCaptureDelegate {
    let dest: String
    let session = AVCaptureSession()
    let output = AVCapturePhotoOutput()
    init(dest: String) { self.dest = dest }
    func go() {
        session.beginConfiguration()
        if session.canSetSessionPreset(.photo) { session.sessionPreset = .photo }
        guard let device = AVCaptureDevice.default(for: .video),
              let input = try? AVCaptureDeviceInput(device: device),
              session.canAddInput(input),
              session.canAddOutput(output) else {
            fputs("no camera\n", stderr)
            exit(2)
        }
        session.addInput(input)
        session.addOutput(output)
        session.commitConfiguration()
        session.startRunning()
        DispatchQueue.main.asyncAfter(deadline: .now() + 0.7) {
            self.output.capturePhoto(with: AVCapturePhotoSettings(), delegate: self)
        }
    }
    func photoOutput(_ output: AVCapturePhotoOutput, didFinishProcessingPhoto photo: AVCapturePhoto, error: Error?) {
        guard error == nil, let data = photo.fileDataRepresentation() else {
            fputs("empty frame\n", stderr)
            exit(3)
        }
        do {
            try data.write(to: URL(fileURLWithPath: dest))
            exit(0)
        } catch {
            fputs("write failed\n", stderr)
            exit(4)
        }
    }
}

guard CommandLine.arguments.count > 1 else { exit(1) }
let shot = Shot(dest: CommandLine.arguments[1])
shot.go()
RunLoop.main.run(until: Date().addingTimeInterval(8))
fputs("timeout\n", stderr)
exit(5)
"""

    private fun swiftBinary(): File? {
        val dir = File(AppDataPaths.root(), "tools").also { it.mkdirs() }
        val binary = File(dir, "camera-shot")
        val stamp = File(dir, "camera-shot.swift")
        // The saved source copy acts as a stamp. The binary is reused only while it matches SOURCE
        // exactly and is executable, so editing SOURCE forces a recompile.
        if (binary.isFile && stamp.isFile && stamp.readText() == SOURCE && binary.canExecute()) return binary
        stamp.writeText(SOURCE)
        val compile = ProcessBuilder(
            "/usr/bin/swiftc", "-O", "-framework", "AVFoundation", "-o", binary.absolutePath, stamp.absolutePath
        ).redirectErrorStream(true).start()
        // Reading the merged output to its end keeps the compiler from blocking on a full pipe.
        compile.inputStream.readBytes()
        if (!compile.waitFor(60, TimeUnit.SECONDS)) { compile.destroyForcibly(); return null }
        // The binary is returned only when the compiler exited with 0 and produced the file.
        // Otherwise null makes macShot report its preparation error.
        return binary.takeIf { it.isFile && compile.exitValue() == 0 }?.also { it.setExecutable(true, false) }
    }

    private fun windowsInput(): String {
        val ffmpeg = ffmpegBinary() ?: return ""
        val list = ProcessBuilder(ffmpeg, "-hide_banner", "-list_devices", "true", "-f", "dshow", "-i", "dummy")
            .redirectErrorStream(true).start()
        val out = list.inputStream.readBytes().toString(Charsets.UTF_8)
        list.waitFor(8, TimeUnit.SECONDS)
        // Takes the first quoted name in the listing that does not mention audio. For example, a
        // listed "Integrated Camera" becomes dshow:video=Integrated Camera.
        val name = Regex("\"([^\"]+)\"").findAll(out)
            .map { it.groupValues[1] }
            .firstOrNull { !it.contains("audio", ignoreCase = true) }
        // An empty string has no colon, which ffmpegShot treats as no camera found.
        return if (name.isNullOrBlank()) "" else "dshow:video=$name"
    }

    private fun ffmpegShot(dest: File, spec: String): String? {
        if (!spec.contains(':')) return "Keine Kamera gefunden. Bitte ein Foto aus der Mediathek wählen."
        val ffmpeg = ffmpegBinary() ?: return "Keine Kamera gefunden. Bitte ein Foto aus der Mediathek wählen."
        // Only the first colon splits, so v4l2:/dev/video0 yields kind v4l2 and source
        // /dev/video0.
        val kind = spec.substringBefore(':')
        val source = spec.substringAfter(':')
        val proc = ProcessBuilder(
            ffmpeg, "-y", "-hide_banner", "-f", kind, "-i", source, "-frames:v", "1", dest.absolutePath
        ).redirectErrorStream(true).start()
        thread(isDaemon = true) { runCatching { proc.inputStream.readBytes() } }
        if (!proc.waitFor(12, TimeUnit.SECONDS)) { proc.destroyForcibly(); return "Die Kamera hat nicht rechtzeitig geantwortet." }
        return if (proc.exitValue() == 0) null
        else "Die Kameraaufnahme ist fehlgeschlagen. Bitte ein Foto aus der Mediathek wählen."
    }

    /**
     * Returns the first candidate that starts and exits with 0 for -version. A candidate that
     * cannot be started counts as absent.
     */
    private fun ffmpegBinary(): String? = listOf("ffmpeg", "ffmpeg.exe", "C:\\ffmpeg\\bin\\ffmpeg.exe")
        .firstOrNull { candidate ->
            runCatching {
                val p = ProcessBuilder(candidate, "-version").redirectErrorStream(true).start()
                p.inputStream.readBytes()
                p.waitFor(4, TimeUnit.SECONDS) && p.exitValue() == 0
            }.getOrDefault(false)
        }
}
