/*
 * Keeps a shop-wide k-factor that starts at DEFAULT and can be replaced through applyShopRule. It
 * converts between decimal-comma text and numbers limited to the range (0, 0.5]. It also applies
 * user entries to a QuoteDraft. A blank entry, or one equal to the shop value, resets the draft to
 * the standard. Any other valid value is recorded as user-confirmed evidence.
 */
package com.selnotra.app.domain

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs

object KFactorRule {
    const val DEFAULT = 0.27324
    const val DEFAULT_TEXT = "0,27324"

    /**
     * Volatile makes a value written by applyShopRule visible to other threads that read STANDARD.
     */
    @Volatile
    private var shopValue = DEFAULT

    val STANDARD: Double
        get() = shopValue

    val STANDARD_TEXT: String
        get() = text(shopValue)

    /**
     * Rounds to five decimals and drops trailing zeros, so 0.3 becomes "0,3".
     */
    fun text(value: Double): String =
        BigDecimal.valueOf(value).setScale(5, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString().replace('.', ',')

    fun parse(raw: String): Double? = raw.trim().replace(',', '.').toDoubleOrNull()
        ?.takeIf { it.isFinite() && it > 0.0 && it <= 0.5 }

    fun applyShopRule(raw: String): Double {
        // Invalid or out-of-range input falls back to DEFAULT and does not keep the previous shop
        // value.
        shopValue = parse(raw) ?: DEFAULT
        return shopValue
    }

    val shopRuleIsDefault: Boolean get() = abs(shopValue - DEFAULT) < 1e-12

    fun enter(draft: QuoteDraft, raw: String): QuoteDraft {
        val value = raw.trim()
        val parsed = parse(value)
        // Tolerance 1e-9: with the shop value 0.27324, typing "0,27324" counts as standard, not as
        // a user confirmation.
        if (value.isEmpty() || (parsed != null && abs(parsed - STANDARD) < 1e-9)) {
            return draft.copy(
                kFactor = STANDARD_TEXT,
                kFactorSource = "STANDARD_RT1",
                decisionFields = draft.decisionFields.filterNot { it.id == "kFactor" },
                confirmedEvidenceKeys = draft.confirmedEvidenceKeys.filterNot { it == "kFactor" }.toSet()
            )
        }
        // Unparseable input is kept as typed without touching source, fields or evidence.
        if (parsed == null) {
            return draft.copy(kFactor = value)
        }
        return draft.copy(
            kFactor = value,
            kFactorSource = "USER_CONFIRMED",
            decisionFields = draft.decisionFields.filterNot { it.id == "kFactor" },
            confirmedEvidenceKeys = draft.confirmedEvidenceKeys + "kFactor"
        )
    }

    fun effective(draft: QuoteDraft): Double? {
        val value = draft.kFactor.trim()
        // Blank means the shop standard; stored text that cannot be parsed yields null.
        return if (value.isEmpty()) STANDARD else parse(value)
    }

    fun isStandard(draft: QuoteDraft): Boolean =
        draft.kFactor.isBlank() || draft.kFactorSource == "STANDARD_RT1"
}
