/*
 * Derives a cut contour from a rasterized page by collecting long dark horizontal and vertical
 * pixel runs. attach rejects images that are too small, pages with too few runs, and small sheets
 * whose few runs sit in a near-square box. It then chooses a scale and hands the runs to
 * PdfVectorGeometry.fromPainted, whose result attachExtracted merges into the text analysis.
 * darkRuns reads pixels only through the luminance callback, sampling a coarse grid of rows and
 * columns.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.GeometrySegment

/**
 * Gewinnt aus dunklen horizontalen und vertikalen Pixelläufen einer
 * gerasterten Seite eine Schnittkontur.
 */
object RasterInkGeometry {
    fun attach(
        text: GeometryAnalysis, width: Int, height: Int,
        luminance: (x: Int, y: Int) -> Int, dpi: Double = 144.0,
    ): GeometryAnalysis? {
        // Images under 40 px on either side, or with fewer than 4 runs, give null.
        if (width < 40 || height < 40) return null
        val runs = darkRuns(width, height, luminance)
        if (runs.size < 4) return null
        // The bounding box of all runs is at least 1 on each side, so the aspect ratio never
        // divides by zero.
        val boxW = (runs.maxOf { maxOf(it.x1, it.x2) } - runs.minOf { minOf(it.x1, it.x2) }).coerceAtLeast(1.0)
        val boxH = (runs.maxOf { maxOf(it.y1, it.y2) } - runs.minOf { minOf(it.y1, it.y2) }).coerceAtLeast(1.0)
        val aspectRatio = boxW / boxH
        // Wenige Läufe in annähernd quadratischer Box auf kleinem Blatt
        // werden nicht als Kontur gewertet.
        val looksLikeArtworkCluster = runs.size < 12 && aspectRatio in 0.75..1.35
        val sheetIsSmall = maxOf(text.widthMm, text.heightMm) < 150.0
        if (looksLikeArtworkCluster && sheetIsSmall) return null
        // Ohne brauchbare Maße gilt der Pixelmaßstab aus der Auflösung (mindestens 36 dpi).
        val dpiForScale = dpi.coerceAtLeast(36.0)
        // A pixel scale is used only when a sheet dimension is 8 mm or less. At 144 dpi that is
        // 25.4 / 144 ≈ 0.176 mm per pixel.
        val millimetersPerPixel = if (text.widthMm > 8 && text.heightMm > 8) null else 25.4 / dpiForScale
        val extracted = PdfVectorGeometry.fromPainted(
            runs, text.widthMm, text.heightMm, width.toDouble(), height.toDouble(),
            millimetersPerPixel,
        ) ?: return null
        return PdfVectorGeometry.attachExtracted(
            text, extracted, "PDF-Rastertinte als Schnittkontur",
        )
    }

    private fun darkRuns(width: Int, height: Int, lum: (Int, Int) -> Int): List<GeometrySegment> {
        val runs = mutableListOf<GeometrySegment>()
        // A run must be at least 18 px or 1/36 of the side, whichever is larger, so a width of
        // 1440 needs 40 px.
        val minH = maxOf(18, width / 36)
        val minV = maxOf(18, height / 36)
        val stepX = maxOf(1, width / 480)
        // About 140 rows are scanned, each sampled at about 480 points. For example, a height of
        // 1400 scans every 10th row.
        for (y in 0 until height step maxOf(1, height / 140)) {
            var start = -1
            for (x in 0 until width step stepX) {
                // A pixel counts as dark when its luminance is below 90.
                val dark = lum(x, y) < 90
                if (dark && start < 0) start = x
                // A run closes at the first light sample or at the last sampled position. A run
                // still dark at the edge is extended to width − 1.
                if (!dark || x + stepX >= width) {
                    if (start >= 0) {
                        if ((if (dark) width - 1 else x) - start >= minH) runs.add(GeometrySegment(start.toDouble(), y.toDouble(), (if (dark) width - 1 else x).toDouble(), y.toDouble()))
                        start = -1
                    }
                }
            }
        }
        val stepY = maxOf(1, height / 480)
        for (x in 0 until width step maxOf(1, width / 140)) {
            var start = -1
            for (y in 0 until height step stepY) {
                val dark = lum(x, y) < 90
                if (dark && start < 0) start = y
                if (!dark || y + stepY >= height) {
                    if (start >= 0) {
                        if ((if (dark) height - 1 else y) - start >= minV) runs.add(GeometrySegment(x.toDouble(), start.toDouble(), x.toDouble(), (if (dark) height - 1 else y).toDouble()))
                        start = -1
                    }
                }
            }
        }
        return runs
    }

}
