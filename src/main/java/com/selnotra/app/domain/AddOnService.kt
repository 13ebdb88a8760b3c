package com.selnotra.app.domain

/**
 * Numeric fields hold text, so parsing is left to callers and equality compares the text itself:
 * "100" and "0100" make unequal instances. The name default reads kind.label only at construction,
 * so copy(kind = ...) keeps the old name. dependsOn keeps null apart from an empty list, and the
 * two compare unequal.
 */
data class AddOnService(
    val id: String,
    val kind: AddOnKind,
    val name: String = kind.label,
    val enabled: Boolean = false,
    val description: String = "",
    val unit: AddOnUnit = AddOnUnit.PIECE,
    // Базовая цена за единицу в центах (строкой).
    val unitPriceCents: String = "",
    val hourlyRateCents: String = "",
    val minutesPerPiece: String = "",
    val setupCents: String = "",
    val minimumCents: String = "",
    // Ценовые диапазоны по количеству, надбавки и группы опций; по умолчанию
    // пустые.
    val tiers: List<AddOnQuantityTier> = emptyList(),
    val surcharges: List<AddOnSurcharge> = emptyList(),
    val optionGroups: List<AddOnOptionGroup> = emptyList(),
    // Ограничения применимости: группы материалов и мин/макс толщина детали
    // (мм).
    val materialGroups: List<String> = emptyList(),
    val minThicknessMm: String = "",
    val maxThicknessMm: String = "",
    // Ограничения по количеству деталей.
    val minPieces: String = "",
    val maxPieces: String = "",
    // Ограничения габаритов детали (мм).
    val maxLengthMm: String = "",
    val maxWidthMm: String = "",
    val maxHeightMm: String = "",
    val processingDays: String = "",
    val waitingDays: String = "",
    val requiresDrawing: Boolean = false,
    val requiresDetails: Boolean = false,
    val acceptsCustomerParts: Boolean = true,
    // Модель цены.
    val pricingModel: Int = 1,
    val materialPrices: List<AddOnMaterialPrice> = emptyList(),
    // Ускорение: за fastDays дн. с надбавкой fastSurchargePercent% / за
    // expressDays дн. с надбавкой expressSurchargePercent%.
    val fastDays: String = "",
    val fastSurchargePercent: String = "",
    val expressDays: String = "",
    val expressSurchargePercent: String = "",
    // Операции, от которых зависит доступность услуги; по умолчанию null.
    val dependsOn: List<String>? = null,
)
