package com.selnotra.app.data

import com.selnotra.app.domain.KFactorRule
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal object CadCoreBridge {

  /** 同梱バイナリを一時ディレクトリへ展開する。内容が同じ（SHA-256 一致）なら既存ファイルを再利用する。 */
  private fun resourceExtracted(osName: String, osArch: String): File? {
    val relative = CadReportPaths.relativeCandidates(osName, osArch).firstOrNull() ?: return null
    val bytes = CadCoreBridge::class.java.classLoader.getResourceAsStream(relative)?.use { it.readBytes() } ?: return null
    val out = File(System.getProperty("java.io.tmpdir"), "selnotra-${File(relative).name}")
    // The size check runs first, so files of a different length are never hashed.
    val current =
      out.isFile &&
        out.length() == bytes.size.toLong() &&
        runCatching { MessageDigest.isEqual(digest(out.readBytes()), digest(bytes)) }.getOrDefault(false)
    if (!current) {
      // The nanoTime suffix keeps concurrent extractions from writing to the same part file.
      val tmp = File(out.parentFile, "${out.name}.part-${System.nanoTime()}")
      tmp.writeBytes(bytes)
      tmp.setExecutable(true)
      // The atomic rename means another reader never sees a half-written binary. If the move
      // fails, the code falls back to copying and then removes the part file.
      runCatching { Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
        .onFailure { tmp.copyTo(out, overwrite = true); tmp.delete() }
    }
    out.setExecutable(true)
    return out.takeIf { it.isFile }
  }

  fun available(): Boolean = binary() != null

  private fun digest(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

  /** JVM / 画面スレッドを document 分析で blocking しないよう、呼び出し側は IO スレッドで呼ぶ。 */
  fun analyzeStep(step: File, companion: File? = null, ruleKFactor: Double = KFactorRule.STANDARD): Report? {
    val bin = binary() ?: return null
    if (!step.isFile) return null
    val cmd = mutableListOf(bin.absolutePath, step.absolutePath)
    if (companion != null && companion.isFile) cmd.add(companion.absolutePath)
    // The flag is passed only for values strictly between 0 and 1. Locale.US keeps the decimal
    // point, so 0.44 becomes "0.440000".
    if (ruleKFactor > 0.0 && ruleKFactor < 1.0) cmd += listOf("--k", "%.6f".format(Locale.US, ruleKFactor))
    // stdout は一時ファイルへ書き出し、180 秒で終わらなければ強制終了する。stderr は捨てる。
    val sink = File.createTempFile("selnotra-cad-report", ".json")
    val stdout =
      try {
        // Writing stdout to a file instead of a pipe means the process cannot stall on a full pipe
        // buffer while we wait.
        val proc =
          ProcessBuilder(cmd)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .redirectOutput(sink)
            .start()
        val finished = proc.waitFor(180, TimeUnit.SECONDS)
        if (!finished) {
          proc.destroyForcibly()
          return null
        }
        sink.readText().trim()
      } finally {
        sink.delete()
      }
    // stdout の先頭に JSON 以外の出力がある場合は、'{' で始まる最初の行から JSON 本体とみなす。
    val jsonText = reportJsonText(stdout) ?: return null
    val report = runCatching { parse(JSONObject(jsonText)) }.getOrNull() ?: return null
    return reclassifyUnsupportedContourUnitConflict(report, companion)
  }

  internal fun reportJsonText(stdout: String): String? {
    val text = stdout.trim()
    if (text.startsWith("{")) return text
    // For example, "log\n{...}" yields "{...}". The result is null when no line starts with '{'.
    return Regex("(?m)^\\{").find(text)?.range?.first?.let { text.substring(it) }
  }

  /** DXF 側で単位が確定し外形寸法も一致する場合、UNIT_CONFLICT を ALIGNMENT_UNCERTAIN に置き換える。 */
  internal fun reclassifyUnsupportedContourUnitConflict(report: Report, companion: File?): Report {
    if (report.alignment != "UNIT_CONFLICT" || companion == null || !companion.isFile || !companion.extension.equals("dxf", ignoreCase = true)) return report
    val flat = report.raw.optJSONObject("flat") ?: return report
    val source = flat.optString("measuredSource")
    if (source.isBlank() || runCatching { File(source).canonicalFile }.getOrNull() != runCatching { companion.canonicalFile }.getOrNull()) return report
    // A missing residual defaults to infinity, so it never passes the check.
    if (flat.optDouble("measuredResidualMm", Double.POSITIVE_INFINITY) > 0.05) return report
    val analysis = runCatching { DxfAnalyzer.analyze(companion) }.getOrNull() ?: return report
    if (analysis.dxfUnitStatus != "CONFIRMED_FROM_DXF") return report
    // Comparing long and short sides makes the check ignore a 90° rotation, so 100x40 matches
    // 40x100.
    val dxfLong = max(analysis.widthMm, analysis.heightMm)
    val dxfShort = min(analysis.widthMm, analysis.heightMm)
    val extentToleranceMm = 0.05
    if (report.flatLong <= 0.0 || report.flatShort <= 0.0 || abs(report.flatLong - dxfLong) > extentToleranceMm || abs(report.flatShort - dxfShort) > extentToleranceMm) return report
    // distinct() avoids a duplicate entry when ALIGNMENT_UNCERTAIN was already present.
    val warnings = (report.warnings.filterNot { it == "UNIT_CONFLICT" } + "ALIGNMENT_UNCERTAIN").distinct()
    return report.copy(warnings = warnings, alignment = "ALIGNMENT_UNCERTAIN")
  }
}
