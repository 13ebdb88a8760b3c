package com.selnotra.app.data

import com.selnotra.app.domain.BendDevelopmentCalculator
import com.selnotra.app.domain.QuoteDraft
import java.net.URLDecoder

/**
 * Açılmış parçanın geometrik öznitelikleri: delikler, yarıklar, kesikler, çentikler, konturlar ve metin işaretleri.
 */
object UnfoldFeatures {

    /** X;Y;çap deliklerini ayrıştırır. allowAxisSwap açıksa her delik açılmış boy/genişlik sınırına göre denetlenir;
     * sığmayanın X/Y'si takas edilir, yine sığmayan atılır. Hiçbiri kalmazsa ham liste döner. */
    fun holes(
        draft: QuoteDraft,
        allowAxisSwap: Boolean = false,
    ): List<List<Double>> {
        val raw =
            draft.holeSpecifications.split('|').mapNotNull { item ->
                val v = item.split(';').mapNotNull { it.trim().replace(',', '.').toDoubleOrNull() }
                // Non-numeric tokens are removed before counting, so later numbers shift into
                // earlier fields. Anything past the third value is ignored.
                if (v.size >= 3) v.take(3) else null
            }
        if (!allowAxisSwap) return raw
        val chain = BendDevelopmentCalculator.calculateChain(draft)
        // Falls back to the geometry width when the bend chain is invalid or at most 1 mm. An
        // unparsable value gives 0, which turns off the X check in holesFits.
        val length = if (chain.valid && chain.flatLengthMm > 1.0) chain.flatLengthMm else draft.geometryWidthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val width = draft.bendLengthMm.replace(',', '.').toDoubleOrNull() ?: draft.geometryHeightMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val swapped =
            raw.mapNotNull { h ->
                val x = h[0]
                val y = h[1]
                val d = h[2]
                when {
                    // Non-positive diameters are dropped only on this path; with allowAxisSwap off
                    // they stay in the result.
                    d <= 0.0 -> null
                    holesFits(length, width, x, y, d) -> h
                    // Swapping X and Y is tried only after the hole fails in its stated
                    // orientation.
                    holesFits(length, width, y, x, d) -> listOf(y, x, d)
                    else -> null
                }
            }
        // Both branches return the swapped list whenever it is non-empty; the raw list comes back
        // only when every hole was dropped.
        return if (swapped.size >= maxOf(1, raw.size * 3 / 4)) swapped else swapped.ifEmpty { raw }
    }

    /** Çentikleri ayrıştırır (X;Y;genişlik;derinlik); genişliği veya derinliği sıfır olanlar atılır. */
    fun notches(draft: QuoteDraft): List<List<Double>> =
        draft.notchSpecifications.split('|').mapNotNull { item ->
            val v = item.split(';').mapNotNull { it.trim().replace(',', '.').toDoubleOrNull() }
            if (v.size >= 4 && v[2] > 0.0 && v[3] > 0.0) v.take(4) else null
        }

    /** Yarıklar ve kesikler (X;Y;genişlik;yükseklik), ardından çentikler — aynı dikdörtgen çıkarma işlemi. */
    fun openings(draft: QuoteDraft): List<List<Double>> {
        val stored =
            listOf(draft.slotSpecifications, draft.cutoutSpecifications)
                .flatMap { spec ->
                    spec.split('|').mapNotNull { item ->
                        val v = item.split(';').mapNotNull { it.trim().replace(',', '.').toDoubleOrNull() }
                        if (v.size >= 4 && v[2] > 0.0 && v[3] > 0.0) v.take(4) else null
                    }
                }
        // Notches come after slots and cutouts, which fixes the index each opening gets.
        return stored + notches(draft)
    }

    /** Açıklığın dikdörtgenine (boyutun %10'u, en az 1 mm toleransla) sınırları uyan ilk kontur; yoksa boş. */
    fun contourOf(
        opening: List<Double>,
        contours: List<List<Pair<Double, Double>>>,
    ): List<Pair<Double, Double>> {
        if (opening.size < 4) return emptyList()
        val (a, b, w, h) = opening
        // 10% of the size with a 1 mm floor: w = 30 gives 3 mm, w = 5 gives 1 mm.
        val tolW = maxOf(1.0, w * 0.10)
        val tolH = maxOf(1.0, h * 0.10)
        // The first contour within tolerance wins, so contour order decides ties.
        return contours.firstOrNull { c ->
            val minRight = c.minOf { it.first }
            val maxRight = c.maxOf { it.first }
            val minFwd = c.minOf { it.second }
            val maxFwd = c.maxOf { it.second }
            kotlin.math.abs(minRight - a) <= tolW &&
                kotlin.math.abs(maxRight - (a + w)) <= tolW &&
                kotlin.math.abs(minFwd - b) <= tolH &&
                kotlin.math.abs(maxFwd - (b + h)) <= tolH
        }.orEmpty()
    }

    /** Açıklığa uyan kontur. Uyan yoksa yalnız taslakta yarık/kesik kaydı bulunmadığında
     * index sırasındaki kontura düşülür; aksi halde boş. */
    fun openingContour(
        draft: QuoteDraft,
        index: Int,
        opening: List<Double>,
        contours: List<List<Pair<Double, Double>>>,
    ): List<Pair<Double, Double>> =
        contourOf(opening, contours).ifEmpty {
            // Positional pairing is used only when the openings consist solely of notches.
            if (draft.slotSpecifications.isBlank() && draft.cutoutSpecifications.isBlank()) {
                contours.getOrNull(index).orEmpty()
            } else {
                emptyList()
            }
        }

    /** Kesim konturları: "|" ile ayrılmış, en az üç noktalı "x,y;x,y" zincirleri. */
    fun cutContours(draft: QuoteDraft): List<List<Pair<Double, Double>>> {
        if (draft.cutContourPolylines.isBlank()) return emptyList()
        return draft.cutContourPolylines.split('|').mapNotNull { item ->
            val pts =
                item.split(';').mapNotNull { token ->
                    val v = token.trim().split(',').mapNotNull { it.trim().replace(',', '.').toDoubleOrNull() }
                    if (v.size >= 2) v[0] to v[1] else null
                }
            if (pts.size >= 3) pts else null
        }
    }

    /** "|" zincirlerini ";" köşelerine genel ayrıştırma; en az minimum köşesi olan zincirler kalır. */
    private fun chains(
        raw: String,
        minimum: Int,
    ): List<List<Pair<Double, Double>>> =
        raw.split('|').mapNotNull { item ->
            val pts =
                item.split(';').mapNotNull { token ->
                    val v = token.trim().split(',').mapNotNull { it.trim().toDoubleOrNull() }
                    if (v.size >= 2) v[0] to v[1] else null
                }
            if (pts.size >= minimum) pts else null
        }

    /** Ek anahatlar: en az üç köşeli zincirler. */
    fun extraOutlines(draft: QuoteDraft): List<List<Pair<Double, Double>>> =
        chains(draft.extraOutlinePolylines, 3)

    /** Metin işaretleri: (ilk beş sayı, URL-dekode edilmiş metin); metni boş olanlar atılır. */
    fun textMarks(draft: QuoteDraft): List<Pair<List<Double>, String>> =
        draft.textMarks.split('|').mapNotNull { item ->
            val parts = item.split(',', limit = 6)
            val v = parts.take(5).mapNotNull { it.trim().toDoubleOrNull() }
            if (parts.size < 6 || v.size < 5) return@mapNotNull null
            val text =
                runCatching { URLDecoder.decode(parts[5], "UTF-8") }
                    .getOrDefault("")
            (v to text).takeIf { text.isNotBlank() }
        }

    /** Adalar: en az üç köşeli anahatlar. */
    fun islands(draft: QuoteDraft): List<List<Pair<Double, Double>>> =
        chains(draft.islandPolylines, 3)

    /** İşaret çizgileri: en az iki köşeli zincirler (kesilmez). */
    fun markLines(draft: QuoteDraft): List<List<Pair<Double, Double>>> =
        chains(draft.markPolylines, 2)

    /** Açık kesimler: en az iki köşeli zincirler. */
    fun openCuts(draft: QuoteDraft): List<List<Pair<Double, Double>>> =
        chains(draft.openCutPolylines, 2)

    /** Açılmış dış kontur: "x,y;x,y" noktaları; üçten az nokta varsa boş. */
    fun outerContour(draft: QuoteDraft): List<Pair<Double, Double>> {
        if (draft.outerContourPolyline.isBlank()) return emptyList()
        // This is a single polyline, so it is not split on "|".
        val pts = draft.outerContourPolyline.split(';').mapNotNull { item ->
            val v = item.trim().split(',').mapNotNull { it.trim().replace(',', '.').toDoubleOrNull() }
            if (v.size >= 2) v[0] to v[1] else null
        }
        return if (pts.size >= 3) pts else emptyList()
    }

    /** Delik, yarıçap + 8 mm toleransla parça sınırı içinde mi; 1 mm'den küçük boyutlar denetlenmez. */
    private fun holesFits(length: Double, width: Double, x: Double, y: Double, d: Double): Boolean {
        // Margin is the radius plus 8 mm, e.g. d = 10 gives 13 mm, so X may range from -13 to
        // length + 13.
        val tol = maxOf(d / 2 + 8, 8.0)
        return (length <= 1.0 || (x >= -tol && x <= length + tol)) &&
            (width <= 1.0 || (y >= -tol && y <= width + tol))
    }
}
