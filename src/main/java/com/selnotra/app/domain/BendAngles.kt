package com.selnotra.app.domain

/**
 * Углы гибов: внутренняя нормаль для покупателя/UI; вращение CAD получается через [rotationFromInside].
 * Источник — общее хранилище `bendAnglesDeg`; `bendAngleDeg` зеркалирует первый.
 */
object BendAngles {

    const val INSIDE_CONVENTION = "inside"

    /**
     * Converts an inside angle to a CAD rotation, so an inside angle of 135 gives a rotation of
     * 45.
     */
    fun rotationFromInside(insideDeg: Double): Double = 180.0 - insideDeg

    /**
     * Prefers the included inside angle and falls back to the rotation converted to inside.
     * Returns null when neither is finite and within 1..179.9.
     */
    fun insideOf(bend: DetectedBend): Double? =
        bend.includedInsideAngleDeg.takeIf { it.isFinite() && it in 1.0..179.9 }
            ?: bend.bendRotationAngleDeg.takeIf { it.isFinite() && it in 1.0..179.9 }?.let { 180.0 - it }

    /**
     * Values outside 1..179.9 and non-numeric text stay as trimmed text, so a second pass cannot
     * corrupt them. An entry of "135" becomes 45.
     */
    private fun flip(raw: String): String {
        val value = raw.trim().replace(',', '.').toDoubleOrNull()
        return if (value != null && value in 1.0..179.9) {
            GeometryFormat.mm(180.0 - value)
        } else {
            raw.trim()
        }
    }

    /**
     * Старые CAD-импорты (SelnoTraCADCore) хранили углы вращения. Переводит их во внутренние,
     * если сохранённое соглашение ещё не [INSIDE_CONVENTION] и углы не заданы пользователем.
     */
    fun migrateLegacyCadCoreRotation(
        draft: QuoteDraft,
        storedConvention: String,
    ): QuoteDraft {
        if (storedConvention == INSIDE_CONVENTION) return draft
        if ("SelnoTraCADCore" !in draft.geometryMessage) return draft
        if (DraftOrigins.userOwns(draft, "bendAnglesDeg", "bendAngleDeg")) return draft

        return draft.copy(
            bendAngleDeg = if (draft.bendAngleDeg.isBlank()) "" else flip(draft.bendAngleDeg),
            bendAnglesDeg = if (draft.bendAnglesDeg.isBlank()) {
                ""
            } else {
                // Each entry is flipped on its own, and empty entries stay in place, so later
                // angles keep their positions.
                draft.bendAnglesDeg.split(';').joinToString(";", transform = ::flip)
            },
        )
    }

    /** Список углов (° внутренние) под текущее число гибов; недостающие — из [QuoteDraft.bendAngleDeg]. */
    fun list(draft: QuoteDraft, count: Int = draft.detectedBendLines): List<Double> {
        val stored = if (draft.bendAnglesDeg.isBlank()) emptyList()
        else draft.bendAnglesDeg.split(';').map { it.trim().replace(',', '.').toDoubleOrNull()?.takeIf { v -> v in 1.0..179.9 } }
        val legacy = draft.bendAngleDeg.replace(',', '.').toDoubleOrNull()?.takeIf { it in 1.0..179.9 }
        // A position without a valid stored value takes the legacy angle. If that is also invalid,
        // the position is dropped, so the result can be shorter than count.
        return (0 until count.coerceAtLeast(0)).map { i -> stored.getOrNull(i) ?: legacy }.filterNotNull()
    }

    /** Значения строк ввода под текущее число гибов (для UI-полей), из хранилища с фолбэком на [QuoteDraft.bendAngleDeg]. */
    fun displayed(draft: QuoteDraft): List<String> {
        val count = draft.detectedBendLines.coerceAtLeast(0)
        val stored = if (draft.bendAnglesDeg.isBlank()) emptyList() else draft.bendAnglesDeg.split(';').map { it.trim() }
        val legacy = draft.bendAngleDeg.trim()
        return (0 until count).map { i -> stored.getOrNull(i) ?: legacy }
    }

    /** Один код записи хранилища + синхронизация: первый валидный угол зеркалится в bendAngleDeg, нечисловой — остаётся прежним. */
    fun apply(draft: QuoteDraft, values: List<String>): QuoteDraft {
        val cleaned = values.map { it.trim() }
        val legacy = cleaned.mapNotNull { v -> v.replace(',', '.').toDoubleOrNull()?.takeIf { it in 1.0..179.9 } }
        val legacyText = legacy.firstOrNull()?.let { GeometryFormat.mm(it) } ?: draft.bendAngleDeg
        // The raw trimmed text is stored, including invalid entries, so the input fields keep what
        // was typed.
        return draft.copy(bendAngleDeg = legacyText, bendAnglesDeg = cleaned.joinToString(";"))
    }

    /** Угол для расчёта конкретного гиба; 0.0, если его нет. */
    fun at(draft: QuoteDraft, bendIndex: Int): Double {
        if (bendIndex < 0) return 0.0
        val stored = draft.bendAnglesDeg.split(';').getOrNull(bendIndex)?.trim()?.replace(',', '.')?.toDoubleOrNull()?.takeIf { it in 1.0..179.9 }
        val legacy = draft.bendAngleDeg.replace(',', '.').toDoubleOrNull()?.takeIf { it in 1.0..179.9 }
        return stored ?: legacy ?: 0.0
    }
}
