package com.selnotra.app.data

object SheetSolid {

    // ─── Öffentliche Daten ───────────────────────────────────────────────────

    data class Report(
        val faces: Int,
        val plates: Int,
        val bendZones: Int,
        val holes: Int,
        val volumeMm3: Double,
        val expectedVolumeMm3: Double,
        val min: DoubleArray,
        val max: DoubleArray
    ) {
        /**
         * min and max must hold at least three entries (x, y, z).
         */
        val sizeX: Double get() = max[0] - min[0]
        val sizeY: Double get() = max[1] - min[1]
        val sizeZ: Double get() = max[2] - min[2]
    }

    sealed class Result {
        data class Ok(val step: String, val report: Report) : Result()
        data class Fail(val reason: String) : Result()
    }

    // ─── Öffentliche API ─────────────────────────────────────────────────────

    /**
     * Baut aus [flat] ein STEP-Solid. Liefert [Result.Ok] oder [Result.Fail].
     */
    fun build(
        flat: Flat,
        name: String = "SELNOTRA_PART",
        notes: Map<String, String> = emptyMap()
    ): Result {
        return try {
            Builder(flat).run(name, notes)
        } catch (refused: Refused) {
            Result.Fail(refused.message ?: "STEP nicht erzeugt")
        }
    }

    private class Refused(message: String) : Exception(message)

    /**
     * Returns Nothing, so a refusal can stand wherever a value is expected.
     */
    private fun refuse(reason: String): Nothing = throw Refused(reason)

    // ─── 3D-Hilfen ───────────────────────────────────────────────────────────

    private data class V3(val x: Double, val y: Double, val z: Double) {
        operator fun plus(o: V3) = V3(x + o.x, y + o.y, z + o.z)
        operator fun minus(o: V3) = V3(x - o.x, y - o.y, z - o.z)
        operator fun times(s: Double) = V3(x * s, y * s, z * s)
        fun dot(o: V3) = x * o.x + y * o.y + z * o.z
        fun cross(o: V3) = V3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
        fun len() = kotlin.math.sqrt(dot(this))
        /**
         * A vector shorter than 1e-15 comes back unchanged rather than being divided by zero, so
         * the result is not always of length 1.
         */
        fun unit(): V3 { val l = len(); return if (l < 1e-15) this else this * (1.0 / l) }
    }

    /** Affine Abbildung p' = M·p + t (Zeilenmajor-3x3). */
    private class Affine(val m: DoubleArray, val t: V3) {
        fun apply(p: V3): V3 = V3(
            m[0]*p.x + m[1]*p.y + m[2]*p.z + t.x,
            m[3]*p.x + m[4]*p.y + m[5]*p.z + t.y,
            m[6]*p.x + m[7]*p.y + m[8]*p.z + t.z
        )
        /** Nur linear, ohne Translation. */
        fun dir(v: V3): V3 = V3(
            m[0]*v.x + m[1]*v.y + m[2]*v.z,
            m[3]*v.x + m[4]*v.y + m[5]*v.z,
            m[6]*v.x + m[7]*v.y + m[8]*v.z
        )
        /** Verkettung: erst [other], dann this. */
        fun after(other: Affine): Affine {
            val r = DoubleArray(9)
            for (i in 0..2) for (j in 0..2)
                // Row i of M times column j of other's M gives the composed linear part; the
                // translation is this applied to other.t, since M·(M'·p + t') + t = (M·M')·p +
                // (M·t' + t).
                r[i*3+j] = m[i*3+0]*other.m[0*3+j] + m[i*3+1]*other.m[1*3+j] + m[i*3+2]*other.m[2*3+j]
            return Affine(r, apply(other.t))
        }
        companion object {
            /** Bestimmt die Abbildung aus den Bildern von Ursprung und Einheitsvektoren unter [f]. */
            fun of(f: (V3) -> V3): Affine {
                // Correct only when f is affine: then f(0) is t and each f(e) − f(0) is a column
                // of M. With f(p) = p + (5,0,0), o = (5,0,0) and ex = (1,0,0).
                val o = f(V3(0.0, 0.0, 0.0))
                val ex = f(V3(1.0, 0.0, 0.0)) - o
                val ey = f(V3(0.0, 1.0, 0.0)) - o
                val ez = f(V3(0.0, 0.0, 1.0)) - o
                val m = doubleArrayOf(
                    ex.x, ey.x, ez.x,
                    ex.y, ey.y, ez.y,
                    ex.z, ey.z, ez.z
                )
                return Affine(m, o)
            }
            val ID = Affine(doubleArrayOf(1.0,0.0,0.0, 0.0,1.0,0.0, 0.0,0.0,1.0), V3(0.0,0.0,0.0))
        }
    }

    // ─── 2D-Graph ────────────────────────────────────────────────────────────

    private enum class Kind { LINE, ARC, BORDER }

    private data class E2(
        val a: Int,
        val b: Int,
        val kind: Kind,
        val arc: ArcOn? = null,
        /** Index des Biege-Streifens (−1 = keiner). */
        val strip: Int = -1,
        val side: Int = 0,
        /** Index des Teils (−1 = keines). */
        val piece: Int = -1
    )

    private class Strip(
        val index: Int,
        val bend: Bend,
        val d: V2,
        val n: V2,
        val s0: Double,
        val sA: Double,
        val sB: Double,
        val qMin: Double,
        val qMax: Double,
        val theta: Double,
        val ba: Double,
        val radius: Double,
        val finite: Boolean
    )

}
