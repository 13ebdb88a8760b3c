package com.selnotra.app.domain

/** Read-only feasibility extraction. It detects risks; it never selects a bend recipe. */
data class GeometryAnalysis(
    val format: String,
    val widthMm: Double,
    val heightMm: Double,
    val closedContours: Int,
    val holes: Int,
    val bendLines: Int,
    val supported: Boolean,
    val message: String,
    /** Estimated laser cut path length (closed cut contours), from DXF. */
    val cutLengthMm: Double = 0.0,
    /** Planar sheet area (mm²), if known. */
    val areaMm2: Double = 0.0,
    val segments: List<GeometrySegment> = emptyList(),
    val circles: List<GeometryCircle> = emptyList(),
    // --- Feature recognition & evidence (no bend recipe is ever chosen) ---
    /** Planar part thickness from the STEP mesh (z-extent), mm; 0 if unknown. */
    val depthMm: Double = 0.0,
    val surfaceCount: Int = 0,
    val bendRadiiMm: List<Double> = emptyList(),
    val flangeCandidates: Int = 0,
    val notchCandidates: Int = 0,
    val confidencePercent: Int = 0,
    val thicknessCandidateMm: Double = 0.0,
    /** Candidate internal bend angles (deg) from flange normals; empty if n/a. */
    val bendAnglesDeg: List<Double> = emptyList(),
    val pageCount: Int = 0,
    val pixelWidth: Int = 0,
    val pixelHeight: Int = 0,
    /** Percentage of the scan with dark drawing ink; 0 means no image. */
    val drawingCoveragePercent: Int = 0,
    /** Per-bend line, 3D axis, angle and evidence preserved for dialogue. */
    val detectedBends: List<DetectedBend> = emptyList(),
    /** Primitive geometry entities behind hole/bend/outline inference. */
    val evidence: List<GeometryEvidence> = emptyList(),
    /** First-contact geometric uncertainty; the user must answer each item. */
    val clarificationQuestions: List<ClarificationQuestion> = emptyList(),
    /** Competing geometric readings selected by confidence for display. */
    val hypotheses: List<GeometryHypothesis> = emptyList(),
    /** Per bend segment (by index): flange length + direction, or null if unknown. */
    val inferredFlangeLengthsMm: List<Double?> = emptyList(),
    val inferredBendDirections: List<String?> = emptyList(),
    /** Automatic-to-manual fold readiness, 0..100.
     *  This is a confidence envelope, never proof that manual bending is pointless. */
    val automaticFoldConfidence: Int = 0,
    /** mm list such as "Ø4.2 mm", "Ø6.5 mm". Empty if none. */
    val inferredHoleSpecifications: String = "",
    /** Separate step-like notches/step slots (the L-shaped detection). */
    val inferredNotchSpecifications: String = "",
    /** Per cut contour: "outer 220×140, inner Ø60" style; empty if NA. */
    val inferredCutContours: String = "",
    val inferredOuterContour: String = "",
    /** Longest bend line length, 0 when no bend segments were found. */
    val inferredBendLengthMm: Double = 0.0,
    /** All detected CAD layers for review/selection. */
    val layers: List<GeometryLayer> = emptyList(),
    val inferredASide: String = "",
    val inferredEngraveSpecifications: String = "",
    val engraveCount: Int = 0,
    val inferredMaterial: String = "",
    val inferredDimensionBasis: String = "",
    val cadEngine: String = "",
    /** The CAD core imported the STEP B-Rep itself, so its solid is binding
     *  (ProductGates.cadCoreBlocker and ClarificationReconciler read it so). */
    val bindingSolid: Boolean = false,
    val inferredCountersinkNote: String = "",
    /** Conical countersink: cone apex angle (deg)/major diameter (mm),
     *  or 0 when the face carries no cone. The user must verify against the drawing. */
    val inferredCountersinkAngleDeg: Double = 0.0,
    val inferredCountersinkOuterDiaMm: Double = 0.0,
    val inferredChamferNote: String = "",
    val inferredMiterNote: String = "",
    val inferredBlindHoleNote: String = "",
    val inferredCounterboreNote: String = "",
    val inferredThreadNote: String = "",
    val stepMesh: List<GeometryMeshFace> = emptyList(),
    /** Fold lines from the unfolding engine; empty when none are known. */
    val stepFoldLines: List<List<Double>> = emptyList(),
    val viewerAxes: List<Int> = emptyList(),
    val geometryClass: String = "",
    val measuredFlatLengthMm: Double = 0.0,
    val measuredFlatWidthMm: Double = 0.0,
    val flatExtentSource: String = "",
    val estimatedFlatLengthMm: Double = 0.0,
    val estimatedFlatWidthMm: Double = 0.0,
    val estimatedFlatSource: String = "",
    val estimatedFlatAreaMm2: Double = 0.0,
    /** Drawing scale ratio: 0 = unknown (treated as 1:1), 20 = 1:20 (reduced). */
    val drawingScale: Double = 0.0,
    /** Title-block metadata, recorded verbatim from the source file. */
    val partNumber: String = "",
    val revision: String = "",
    /** Where the neutral-axis K came from ("core/config/measured"). Empty = n/a. */
    val kFactorSource: String = "",
    /** Measured K behind kFactorSource. NaN when it was not measured. */
    val measuredKFactor: Double = Double.NaN,
    /** Material-band K from calibration data. NaN = no calibrated data for that band. */
    val coreKFactor: Double = Double.NaN,
    /** DXF unit scaling status; empty when unknown. */
    val dxfUnitStatus: String = "",
    /** Folded bounding box (mm) from the mesh. 0 when no mesh. */
    val foldedBoundingXmm: Double = 0.0,
    val foldedBoundingYmm: Double = 0.0,
    val foldedBoundingZmm: Double = 0.0,
    /** Interpreted slots/cutouts (non-circular cuts). */
    val inferredSlotSpecifications: String = "",
    val inferredCutoutSpecifications: String = "",
    val drawingBendInstruction: String = "",
    val geometricBendCount: Int = 0,
    /** Interpreted features and flat bend evidence. */
    val modelFeatures: List<ModelFeature> = emptyList(),
    val flatBendLines: List<FlatBendLine> = emptyList(),
    val surfaceFeatures: List<SurfaceFeature> = emptyList(),
    val cutArcs: List<GeometryArc> = emptyList(),
    val tubeSpec: String = "",
    val flatExportBlock: String = "",
    val contourIssue: String = "",
    val contourNotes: List<String> = emptyList(),
    val openCutCount: Int = 0,
    val openCutLengthMm: Double = 0.0,
    val partCount: Int = 0,
    val inferredExtraOutlines: String = "",
    val inferredOpenCuts: String = "",
    val inferredIslandOutlines: String = "",
    val inferredMarkLines: String = "",
    val markLengthMm: Double = 0.0,
    val circlesOnly: Boolean = false,
    val layerDoubts: String = "",
    val engravingWork: String = "",
    /** Individual contours with layer + nesting (outer profile vs interior holes). */
    val contourLoops: List<ContourLoop> = emptyList(),
    /** Flat-pattern alignment origin and bend-axis direction. Origin (0,0)
     *  and frameAlongIsX=true keep every recorded coordinate identical. */
    val frameOriginX: Double = 0.0,
    val frameOriginY: Double = 0.0,
    val frameAlongIsX: Boolean = true,
    /** The recorded coordinates were mirrored. */
    val frameMirrored: Boolean = false,
    /** The drawing's own flat-pattern geometry as segments. */
    val flatPatternSegments: List<GeometrySegment> = emptyList(),
    val texts: List<GeometryText> = emptyList(),
    /** Interpreted title-block/drawing text values. */
    val inferredTextMarks: String = ""
)
