/*
 * Runs text recognition on a PNG through an external helper process and turns its JSON output into
 * plain text plus labels with positions. recognize uses the executable named by SELNOTRA_OCR on
 * any system. Without it, recognition runs only on macOS, using a vision-ocr binary in the app's
 * tools directory that is copied from resources or compiled there from SOURCE. runHelper runs the
 * chosen command and parses what it prints. A timeout, a nonzero exit or output without a JSON
 * object all give null.
 */
package com.selnotra.app.data

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object MacVisionOcr {
    data class Result(val text: String, val labels: List<PositionedLabel>)

    // Compiled to tools/vision-ocr; recompiled whenever [SOURCE] changes.
    // Reads an image path, writes {text, labels} JSON.
    private const val SOURCE = """
import Foundation
import Vision
import AppKit

func run() throws {
    let path = CommandLine.arguments[1]
    guard let img = NSImage(contentsOf: URL(fileURLWithPath: path)),
          let tiff = img.tiffRepresentation,
          let rep = NSBitmapImageRep(data: tiff),
          let cg = rep.cgImage else { fputs("no image\n", stderr); exit(1) }
    let req = VNRecognizeTextRequest()
    req.recognitionLevel = .accurate
    req.usesLanguageCorrection = false
    try VNImageRequestHandler(cgImage: cg, options: [:]).perform([req])
    var labels: [[String: Any]] = []
    var texts: [String] = []
    for obs in req.results ?? [] {
        guard let best = obs.topCandidates(1).first else { continue }
        let r = obs.boundingBox
        let x = (r.minX + r.maxX) / 2 * Double(cg.width)
        let y = (1 - (r.minY + r.maxY) / 2) * Double(cg.height)
        texts.append(best.string)
        labels.append(["x": x, "y": y, "text": best.string])
    }
    let data = try JSONSerialization.data(withJSONObject: ["text": texts.joined(separator: "\n"), "labels": labels])
    FileHandle.standardOutput.write(data)
}

do { try run() } catch { fputs("ocr failed\n", stderr); exit(1) }
"""

    /** The text-recognition helper named by SELNOTRA_OCR, on any machine; null when unset or not executable. */
    internal fun configuredHelper(): File? =
        System.getenv("SELNOTRA_OCR")?.takeIf { it.isNotBlank() }?.let(::File)?.takeIf { it.isFile && it.canExecute() }

    fun recognize(png: File): Result? {
        val configured = configuredHelper()
        // The check ignores case, so an os.name such as "Mac OS X" passes, while "Linux" returns
        // null unless a helper is configured.
        if (configured == null && !(System.getProperty("os.name") ?: "").contains("mac", true)) return null
        val binary = configured ?: bundledBinary() ?: return null
        return runHelper(listOf(binary.absolutePath, png.absolutePath))
    }

    /** Runs an OCR helper command that prints the {text, labels} JSON. */
    internal fun runHelper(command: List<String>): Result? {
        val proc = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()
        // Stdout is drained on a separate thread while waiting so the child cannot block on a full pipe.
        var out = ""
        // The thread reads until the child closes stdout, and the join below makes sure out holds
        // the full text before it is parsed.
        val drain = thread(isDaemon = true) { out = proc.inputStream.bufferedReader().readText() }
        // On timeout the process is killed and any partial output is discarded.
        if (!proc.waitFor(20, TimeUnit.SECONDS)) {
            proc.destroyForcibly()
            return null
        }
        drain.join()
        // A nonzero exit gives null even when JSON was printed.
        if (proc.exitValue() != 0) return null

        // Drop any stray stderr noise before the JSON object.
        val start = out.indexOf('{')
        if (start < 0) return null
        val json = JSONObject(out.substring(start))
        val labelsArray = json.optJSONArray("labels") ?: JSONArray()
        // Each x and y is the centre of the box in pixels, with y measured from the top. For
        // example, a box with minY 0.1 and maxY 0.3 on an image 1000 pixels high gives y 800.
        val labels = (0 until labelsArray.length()).map { i ->
            val item = labelsArray.getJSONObject(i)
            // A missing coordinate becomes NaN, and missing text becomes an empty string.
            PositionedLabel(item.optDouble("x"), item.optDouble("y"), item.optString("text"))
        }
        return Result(json.optString("text"), labels)
    }

    private fun bundledBinary(): File? {
        val tools = File(AppDataPaths.root(), "tools").apply { mkdirs() }
        val bundled = File(tools, "vision-ocr")
        // When the resource exists, it overwrites the file on every call.
        javaClass.getResourceAsStream("/mac/vision-ocr")?.use { input ->
            bundled.outputStream().use { output -> input.copyTo(output) }
        }
        if (bundled.isFile) {
            bundled.setExecutable(true, false)
            if (bundled.canExecute()) return bundled
        }
        // Falls back to compiling when there is no resource or the copy cannot be made executable.
        return ensureBinary()
    }

    private fun ensureBinary(): File? {
        val dir = File(AppDataPaths.root(), "tools").apply { mkdirs() }
        val binary = File(dir, "vision-ocr")
        val source = File(dir, "vision-ocr.swift")
        // The cached build is reused only when the saved source matches SOURCE exactly.
        if (binary.isFile && source.isFile && source.readText() == SOURCE) return binary

        source.writeText(SOURCE)
        val compile = ProcessBuilder(
            "/usr/bin/swiftc", "-O", "-framework", "Vision", "-framework", "AppKit",
            "-o", binary.absolutePath, source.absolutePath,
        ).redirectErrorStream(true).start()
        // Reading to the end blocks until the compiler closes its output, so the 60-second limit
        // only starts counting after that.
        compile.inputStream.readBytes()
        if (!compile.waitFor(60, TimeUnit.SECONDS)) {
            compile.destroyForcibly()
            return null
        }
        return binary.takeIf { it.isFile && compile.exitValue() == 0 }
    }

}
