package com.selnotra.app.domain

data class AddOnOrder(
    val selections: List<AddOnSelection> = emptyList(),
    val customerParts: Boolean = false,  // 고객 부품 사용
    val partMaterial: String = "",        // 고객 부품 재질
    val partThicknessMm: String = "",     // 고객 부품 두께
    val partPieces: String = "",          // 공급 개수
    val partLengthMm: String = "",        // 가로
    val partWidthMm: String = "",         // 세로
    val partHeightMm: String = "",        // 높이
    val partDescription: String = "",     // 부품 설명
    val quote: AddOnQuote? = null,        // 견적
    val verification: String = "",
    val reviews: List<AddOnReview> = emptyList(),  // 항목별 검토 상태
    val baseDate: String = "",            // 기준일
    val date: String = "",
    val tier: DeliveryTier = DeliveryTier.STANDARD,
    val wishDate: String = ""             // 고객 희망 납기일
) {
    /**
     * Only selections count; customer part fields, quote and dates are ignored.
     */
    val isEmpty get() = selections.isEmpty()

    /**
     * First review with a matching id wins; with none, returns a new default AddOnReview for that
     * id without adding it to reviews.
     */
    fun review(serviceId: String): AddOnReview =
        reviews.firstOrNull { it.serviceId == serviceId } ?: AddOnReview(serviceId)
}
