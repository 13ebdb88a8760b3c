/*
 * Rasterizes screen-space triangles into a row-major ARGB pixel array and a float depth buffer,
 * both indexed y * width + x. rasterize clears depth, tests each pixel center against each
 * triangle's barycentric weights, keeps the larger depth and shades the triangle color with an
 * interpolated normal. drawVisibleEdges must run afterwards on the same Frame, because it reads
 * that frame's depth buffer to decide which line samples show and writes into its pixels.
 */
package com.selnotra.app.ui

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Kleiner Software-Rasterizer mit Depth-Buffer.
 */
object CadDepthRenderer {

    /** Ein projizierter Vertex mit Kamera-Tiefe und Raum-Normale. */
    data class Vertex(
        val x: Float,
        val y: Float,
        val depth: Float,
        val nx: Float,
        val ny: Float,
        val nz: Float,
    )

    /** Dreieck in Bildschirmkoordinaten inklusive Oberflächenfarbe. */
    data class Triangle(val a: Vertex, val b: Vertex, val c: Vertex, val argb: Int)

    /** Rasterisiertes Frame mit ARGB-Pixeln und Z-Puffer. */
    data class Frame(
        val width: Int,
        val height: Int,
        val pixels: IntArray,
        val depth: FloatArray,
    )

    /**
     * Rasterisiert gefüllte Dreiecke mit interpolierten Normalen, Beleuchtung und Z-Puffer.
     * Größere Tiefenwerte liegen näher am Betrachter.
     */
    fun rasterize(
        width: Int,
        height: Int,
        triangles: List<Triangle>,
        light: Triple<Float, Float, Float>,
    ): Frame {
        /**
         * A non-positive size yields empty arrays; drawVisibleEdges then finds no coordinate in
         * range and draws nothing.
         */
        if (width <= 0 || height <= 0) return Frame(width, height, IntArray(0), FloatArray(0))
        val pixels = IntArray(width * height)
        /**
         * Negative infinity marks uncovered pixels, so any finite depth wins its first test; their
         * color stays 0.
         */
        val depth = FloatArray(width * height) { Float.NEGATIVE_INFINITY }
        val lx = light.first; val ly = light.second; val lz = light.third
        for (tri in triangles) {
            val a = tri.a; val b = tri.b; val c = tri.c
            // Twice the signed area; dividing by it below keeps the weights positive inside for
            // either winding, e.g. (0,0),(1,0),(0,1) gives area -1 and wa = 1 at a.
            val area = edge(a.x, a.y, b.x, b.y, c.x, c.y)
            // Degenerate or non-finite triangles are skipped so invArea stays finite.
            if (!abs(area).isFinite() || abs(area) < 1e-4f) continue
            // The box is clamped to the screen; a fully off-screen triangle gives minX > maxX and
            // is skipped.
            val minX = max(0, floor(min(a.x, min(b.x, c.x))).toInt())
            val maxX = min(width - 1, ceil(max(a.x, max(b.x, c.x))).toInt())
            val minY = max(0, floor(min(a.y, min(b.y, c.y))).toInt())
            val maxY = min(height - 1, ceil(max(a.y, max(b.y, c.y))).toInt())
            if (minX > maxX || minY > maxY) continue
            val invArea = 1f / area
            for (y in minY..maxY) {
                for (x in minX..maxX) {
                    val px = x + 0.5f; val py = y + 0.5f
                    val wa = edge(b.x, b.y, c.x, c.y, px, py) * invArea
                    val wb = edge(c.x, c.y, a.x, a.y, px, py) * invArea
                    val wc = 1f - wa - wb
                    // The small negative tolerance keeps centers lying exactly on a shared edge
                    // from being dropped by rounding.
                    if (wa < -1e-4f || wb < -1e-4f || wc < -1e-4f) continue
                    val idx = y * width + x
                    val z = wa * a.depth + wb * b.depth + wc * c.depth
                    // Only strictly nearer depth replaces, so on ties the earlier triangle in the
                    // list keeps the pixel.
                    if (z <= depth[idx]) continue
                    depth[idx] = z
                    var nx = wa * a.nx + wb * b.nx + wc * c.nx
                    var ny = wa * a.ny + wb * b.ny + wc * c.ny
                    var nz = wa * a.nz + wb * b.nz + wc * c.nz
                    // The floor on len avoids dividing by zero for a vanishing interpolated
                    // normal.
                    val len = sqrt(nx * nx + ny * ny + nz * nz).coerceAtLeast(1e-4f)
                    nx /= len; ny /= len; nz /= len
                    // abs lights back faces like front faces; the light vector is used as passed,
                    // and the clamp caps it at 1.
                    val diffuse = kotlin.math.abs(nx * lx + ny * ly + nz * lz).coerceIn(0f, 1f)
                    // Half vector of the light and the +z axis, normalized by hLen for the
                    // highlight.
                    val hx = lx; val hy = ly; val hz = lz + 1f
                    val hLen = sqrt(hx * hx + hy * hy + hz * hz).coerceAtLeast(1e-4f)
                    val specular = ((nx * hx / hLen) + (ny * hy / hLen) + (nz * hz / hLen))
                        .coerceAtLeast(0f).let { it * it * it * it }
                    // Diffuse 1 and no highlight give 0.93, so red 200 becomes 186; the sum's
                    // maximum 1.05 is clamped to 1.
                    val shade = (0.34f + 0.59f * diffuse + 0.12f * specular).coerceIn(0.18f, 1f)
                    val r = (((tri.argb ushr 16) and 0xFF) * shade).toInt().coerceIn(0, 255)
                    val g = (((tri.argb ushr 8) and 0xFF) * shade).toInt().coerceIn(0, 255)
                    val bl = ((tri.argb and 0xFF) * shade).toInt().coerceIn(0, 255)
                    // Alpha is forced opaque; the triangle's own alpha is discarded.
                    pixels[idx] = (0xFF shl 24) or (r shl 16) or (g shl 8) or bl
                }
            }
        }
        return Frame(width, height, pixels, depth)
    }

    /** Zeichnet projizierte Kanten nur dort, wo ihre Tiefe nahe an der Oberfläche liegt. */
    fun drawVisibleEdges(frame: Frame, edges: List<Pair<Vertex, Vertex>>, color: Int) {
        val w = frame.width
        val h = frame.height
        for ((a, b) in edges) {
            // One sample per pixel along the longer axis: (0,0) to (10,3) gives 10 steps and 11
            // samples; at least 1 so a zero-length edge avoids division by zero.
            val steps = ceil(max(abs(b.x - a.x), abs(b.y - a.y))).toInt().coerceAtLeast(1)
            for (i in 0..steps) {
                val t = i / steps.toFloat()
                val x = (a.x + (b.x - a.x) * t).toInt()
                val y = (a.y + (b.y - a.y) * t).toInt()
                if (x !in 0 until w || y !in 0 until h) continue
                val z = a.depth + (b.depth - a.depth) * t
                val idx = y * w + x
                // Pixels never covered keep negative infinity and get no edge color.
                val frontDepth = frame.depth[idx]
                // kleine Tiefentoleranz gegenüber der gerasterten Oberfläche
                if (frontDepth.isFinite() && z >= frontDepth - 0.025f) frame.pixels[idx] = color
            }
        }
    }

    /**
     * Cross product of (p - a) and (b - a): zero on the line through a and b, its sign tells the
     * side.
     */
    private fun edge(ax: Float, ay: Float, bx: Float, by: Float, px: Float, py: Float): Float =
        (px - ax) * (by - ay) - (py - ay) * (bx - ax)
}
