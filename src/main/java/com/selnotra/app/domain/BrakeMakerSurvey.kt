/*
 * Groups one maker's fits, counts them by result level and picks a suggested fit.
 */
package com.selnotra.app.domain

data class BrakeMakerSurvey(
    val maker: String,
    val fits: List<BrakeFitResult>,
) {
    val passCount: Int get() = fits.count { it.result.level == CheckLevel.PASS }
    val reviewCount: Int get() = fits.count { it.result.level == CheckLevel.REVIEW }
    val failCount: Int get() = fits.count { it.result.level == CheckLevel.FAIL }

    // Prefers passing fits over ones needing review, then the smallest machine.
    fun bestSuggestion(): BrakeFitResult? {
        // Failing fits never qualify, so the result is null when the list is empty or every fit
        // fails.
        val usable = fits.filter { it.result.level != CheckLevel.FAIL }
        // With no passing fit, review fits are used.
        val preferred = usable.filter { it.result.level == CheckLevel.PASS }.ifEmpty { usable }
        // Two passing machines of 3100 and 4000 mm give 3100.
        return preferred.minWithOrNull(
            compareBy<BrakeFitResult> { it.machine.workingLengthMm }
                .thenBy { it.machine.forceTons }
                .thenBy { it.machine.model },
        )
    }
}
