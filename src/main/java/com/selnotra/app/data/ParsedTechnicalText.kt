package com.selnotra.app.data

/**
 * Ergebnis der Textanalyse einer technischen Zeichnung: Abmessungen, Biegungen
 * und Teile-Metadaten (Werkstoff, Bohrungen, Senkungen).
 */
data class ParsedTechnicalText(
    val widthMm: Double = 0.0,
    val heightMm: Double = 0.0,
    /** 0.0 = keine Blechstärke erkannt */
    val thicknessMm: Double = 0.0,
    val radiiMm: List<Double> = emptyList(),
    val anglesDeg: List<Double> = emptyList(),
    /** Anzahl erkannter Biegungen */
    val bendCount: Int = 0,
    val dimensionConfidence: Int = 0,
    /** Einzelne Schenkellängen der Biegekontur (mm), in Pfadreihenfolge */
    val flangeLengthsMm: List<Double> = emptyList(),
    /** Biegerichtungen, in Pfadreihenfolge */
    val bendDirections: List<String> = emptyList(),
    /** Konfidenz der Schenkelmaße */
    val foldConfidence: Int = 0,
    /** Biegelinienlänge (mm); 0.0 = nicht bestimmt */
    val bendLengthMm: Double = 0.0,
    /** Bohrungsdurchmesser in mm */
    val holeDiametersMm: List<Double> = emptyList(),
    /** Skalierungsverhältnis (1.0 = kein Maßstab erkannt) */
    val drawingScale: Double = 1.0,
    /** Werkstoff, z.B. "S235" (leer = nicht erkannt) */
    val material: String = "",
    /** Maßbezug (leer = nicht erkannt) */
    val dimensionBasis: String = "",
    /** Tiefe in mm (0.0 = nicht erkannt) */
    val depthMm: Double = 0.0,
    /** Senkungsvermerk (leer = kein Vermerk) */
    val countersinkNote: String = "",
    /** Senkungswinkel in Grad (0 = kein Vermerk) */
    val countersinkAngleDeg: Double = 0.0,
    /** Senkungs-Außendurchmesser in mm (0 = nicht bestimmt) */
    val countersinkOuterDiaMm: Double = 0.0,
)
