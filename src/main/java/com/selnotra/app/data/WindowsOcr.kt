/*
 * Runs text recognition on an image file and returns the shared OCR result, or null. A helper
 * configured for MacVisionOcr takes precedence on any system. Without one, only Windows goes on:
 * the embedded PowerShell script is stored in the app's tools folder and launched through
 * MacVisionOcr.runHelper, which reads its JSON. The script waits on each asynchronous WinRT call
 * in turn and takes each line's box as the union of its word rectangles before computing the
 * centre.
 */
package com.selnotra.app.data

import java.io.File

/**
 * Windows' own text recognition (Windows.Media.Ocr) run as a helper through PowerShell. It
 * answers with the same {text, labels} JSON as [MacVisionOcr]: one label per recognised line,
 * its box centre in image pixels with a top-left origin.
 */
object WindowsOcr {
    // Written to tools/windows-ocr.ps1; reads an image path, writes {text, labels} JSON.
    private const val SCRIPT = """
param([string]${'$'}Path)
Add-Type -AssemblyName System.Runtime.WindowsRuntime
${'$'}null = [Windows.Storage.StorageFile, Windows.Storage, ContentType = WindowsRuntime]
${'$'}null = [Windows.Media.Ocr.OcrEngine, Windows.Foundation, ContentType = WindowsRuntime]
${'$'}null = [Windows.Graphics.Imaging.BitmapDecoder, Windows.Foundation, ContentType = WindowsRuntime]
${'$'}asTask = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {
    ${'$'}_.Name -eq 'AsTask' -and ${'$'}_.GetParameters().Count -eq 1 -and ${'$'}_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1'
} | Select-Object -First 1
function Await(${'$'}op, [Type]${'$'}type) {
    ${'$'}task = ${'$'}asTask.MakeGenericMethod(${'$'}type).Invoke(${'$'}null, @(${'$'}op))
    ${'$'}task.Wait(-1) | Out-Null
    ${'$'}task.Result
}
${'$'}file = Await ([Windows.Storage.StorageFile]::GetFileFromPathAsync(${'$'}Path)) ([Windows.Storage.StorageFile])
${'$'}stream = Await (${'$'}file.OpenAsync([Windows.Storage.FileAccessMode]::Read)) ([Windows.Storage.Streams.IRandomAccessStream])
${'$'}decoder = Await ([Windows.Graphics.Imaging.BitmapDecoder]::CreateAsync(${'$'}stream)) ([Windows.Graphics.Imaging.BitmapDecoder])
${'$'}bitmap = Await (${'$'}decoder.GetSoftwareBitmapAsync()) ([Windows.Graphics.Imaging.SoftwareBitmap])
${'$'}engine = [Windows.Media.Ocr.OcrEngine]::TryCreateFromUserProfileLanguages()
${'$'}result = Await (${'$'}engine.RecognizeAsync(${'$'}bitmap)) ([Windows.Media.Ocr.OcrResult])
${'$'}labels = @()
${'$'}texts = @()
foreach (${'$'}line in ${'$'}result.Lines) {
    ${'$'}boxes = ${'$'}line.Words | ForEach-Object { ${'$'}_.BoundingRect }
    ${'$'}minX = (${'$'}boxes | ForEach-Object { ${'$'}_.X } | Measure-Object -Minimum).Minimum
    ${'$'}maxX = (${'$'}boxes | ForEach-Object { ${'$'}_.X + ${'$'}_.Width } | Measure-Object -Maximum).Maximum
    ${'$'}minY = (${'$'}boxes | ForEach-Object { ${'$'}_.Y } | Measure-Object -Minimum).Minimum
    ${'$'}maxY = (${'$'}boxes | ForEach-Object { ${'$'}_.Y + ${'$'}_.Height } | Measure-Object -Maximum).Maximum
    ${'$'}texts += ${'$'}line.Text
    ${'$'}labels += @{ x = (${'$'}minX + ${'$'}maxX) / 2; y = (${'$'}minY + ${'$'}maxY) / 2; text = ${'$'}line.Text }
}
@{ text = (${'$'}texts -join "`n"); labels = ${'$'}labels } | ConvertTo-Json -Compress -Depth 4
"""

    fun recognize(png: File): MacVisionOcr.Result? {
        // A configured helper gets its own path and the image path as arguments, so this branch
        // also runs outside Windows.
        MacVisionOcr.configuredHelper()?.let { return MacVisionOcr.runHelper(listOf(it.absolutePath, png.absolutePath)) }
        // A missing os.name counts as not Windows; the match ignores case, so "Windows 11" passes.
        if (!(System.getProperty("os.name") ?: "").contains("windows", true)) return null
        // mkdirs makes sure the tools folder exists before the write below; its result is ignored.
        val script = File(File(AppDataPaths.root(), "tools").apply { mkdirs() }, "windows-ocr.ps1")
        // The script is written only when it is absent or differs from SCRIPT, so an edited copy
        // is restored and an unchanged one is not written again on every call.
        if (!script.isFile || script.readText() != SCRIPT) script.writeText(SCRIPT)
        // -NoProfile skips the user's profile scripts, and Bypass lets the script run whatever the
        // execution policy is; the image path binds to the script's Path parameter.
        return MacVisionOcr.runHelper(
            listOf("powershell", "-NoProfile", "-ExecutionPolicy", "Bypass", "-File", script.absolutePath, png.absolutePath),
        )
    }
}
