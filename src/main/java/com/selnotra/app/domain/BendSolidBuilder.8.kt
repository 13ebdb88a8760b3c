package com.selnotra.app.domain

import com.selnotra.app.data.CountersinkSpec
import com.selnotra.app.data.FoldedFeatureMapper
import com.selnotra.app.data.UnfoldFeatures
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Baut ein räumliches Biegeteil aus dem Layout + Berechnungsergebnis:
 * jeder Abschnitt wird als Extrusion entlang seiner Zeichenrichtung
 * aufgebaut (Richtungen werden um die Biegewinkel gedreht). Flächen sind
 * in globale Seitenbereiche eingeteilt (Vorderseite/Rückseite je Abschnitt),
 * damit Texturen gleichmäßig über die reale Teileoberfläche laufen — auch
 * an den Bögen.
 */
object BendSolidBuilder {

    private fun addCutouts(
        faces: MutableList<BendFace>, draft: QuoteDraft,
        cl: List<Pair<Double, Double>>, width: Double, half: Double,
        highlightHole: Int? = null
    ) {
        // zipWithNext needs two points to yield a segment.
        if (cl.size < 2) return
        // exakte, vom Profil ausgestanzte Konturen von Aussparungen bekommen in der Vorschau
        // KEINE Ersatz-Zylinder.
        val exactContours = UnfoldFeatures.cutContours(draft)
        // Löcher UND Aussparungen als Zylinder über die Dicke
        for (f in FoldedFeatureMapper.map(draft)) {
            // nächstgelegenes Segment der Mittellinie (gemessen an der Segmentmitte):
            // Position+Normale für den Zylinder
            val s = cl.zipWithNext().minByOrNull { (p, q) ->
                hypot((p.first + q.first) / 2 - f.x, (p.second + q.second) / 2 - f.y)
            } ?: continue
            val ix = s.second.first - s.first.first
            val iy = s.second.second - s.first.second
            // The floor avoids dividing by zero when two centreline points coincide.
            val il = hypot(ix, iy).coerceAtLeast(1e-4)
            // Unit normal is the segment direction turned 90°. Example: (3, 4) gives (-0.8, 0.6).
            val nxc = -iy / il
            val nyc = ix / il
            val r = (f.radiusMm.takeIf { it > 0.0 }
                ?: if (f.kind == "Bohrung") parseHoleRadius(draft, f.number)
                else parseNotchRadius(draft, f.number))
            if (r <= 0.0) continue                      // Radius unbekannt: kein Zylinder
            if (f.kind != "Bohrung") {
                // Aussparung mit exakter Kontur: wird nicht als Zylinder dargestellt
                val free = exactContours.getOrNull(f.number - 1).orEmpty()
                // Three or more points form a polygon.
                if (free.size >= 3) continue
            }
            // The lower bound is lifted to r so coerceIn never gets an empty range. If width < 2r,
            // the cylinder centres at z = r. Example: width 10, r 3 gives zc in [3, 7].
            val zc = f.z.coerceIn(r, (width - r).coerceAtLeast(r))
            val sides = 8
            // Ringrichtung entlang der Mittellinie (senkrecht zur Normale), zweite Achse über die Breite
            val ux = -nyc
            val uy = nxc
            val top = (0 until sides).map { k ->
                val ang = k * (2 * PI / sides)
                Vec3(f.x + nxc * half + cos(ang) * r * ux,
                    f.y + nyc * half + cos(ang) * r * uy, zc + sin(ang) * r)
            }
            val bot = (0 until sides).map { k ->
                val ang = k * (2 * PI / sides)
                Vec3(f.x - nxc * half + cos(ang) * r * ux,
                    f.y - nyc * half + cos(ang) * r * uy, zc + sin(ang) * r)
            }
            // Mantel als Vierecke
            for (k in top.indices) {
                // Wraps so the last quad closes the ring.
                val k2 = (k + 1) % top.size
                faces += BendFace(top[k], top[k2], bot[k2], bot[k], f.flangeNumber - 1,
                    f.number == highlightHole, true, invalid = !f.valid)
            }
            // Senkung: Kegelmantel vom Außendurchmesser an der Oberfläche bis zum Lochradius in Senktiefe
            CountersinkSpec.of(draft)?.let { cs ->
                if (f.kind == "Bohrung" && cs.outerDiaMm > r * 2 + 0.2) {
                    val rr = cs.outerDiaMm / 2
                    val topO = (0 until sides).map { k ->
                        val ang = k * (2 * PI / sides)
                        Vec3(f.x + nxc * half + cos(ang) * rr * ux,
                            f.y + nyc * half + cos(ang) * rr * uy, zc + sin(ang) * rr)
                    }
                    // Depth is measured from the top face at +half, clamped so the cone never
                    // passes the bottom face. Example: half 1, depth 0.6 gives inset 0.4.
                    val inset = (half - cs.depthMm).coerceAtLeast(-half)
                    val botI = (0 until sides).map { k ->
                        val ang = k * (2 * PI / sides)
                        Vec3(f.x + nxc * inset + cos(ang) * r * ux,
                            f.y + nyc * inset + cos(ang) * r * uy, zc + sin(ang) * r)
                    }
                    for (k in topO.indices) {
                        val k2 = (k + 1) % topO.size
                        faces += BendFace(topO[k], topO[k2], botI[k2], botI[k],
                            f.flangeNumber - 1, false, true)
                    }
                }
            }
        }
    }
}
