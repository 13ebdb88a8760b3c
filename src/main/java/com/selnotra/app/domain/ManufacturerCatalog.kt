package com.selnotra.app.domain

import java.io.InputStreamReader

/**
 * Catalogue constructeur : presses plieuses et segments d'outillage lus depuis des CSV
 * (séparateur «;», noms de colonnes en 1ʳᵉ ligne), chaque ligne portant son `source_url`.
 * Les valeurs absentes d'une ligne restent à 0 / vides.
 */
object ManufacturerCatalog {

    /** Libellé d'origine stocké dans ToolSetup.origin pour les segments du catalogue. */
    const val ORIGIN = "MANUFACTURER_CATALOG"

    data class ToolEntry(
        val tool: ToolSetup,
        val maker: String,
        val article: String,
        val type: String, // PUNCH | DIE
        val segmentLengthMm: Int, // = tool.length porté par le segment
        val heightMm: Double,
        val angleDeg: Double,
        val sourceUrl: String,
        val sourcePage: String,
    )

    data class BrakeEntry(
        val maker: String,
        val model: String,
        val forceTons: Int,
        val bendingLengthMm: Int,
        val openHeightMm: Double,
        val throatDepthMm: Double,
        val sourceUrl: String,
    )

    /** Contenus CSV fournis par [install], prioritaires sur les ressources embarquées. */
    private val installed = HashMap<String, String>()

    /**
     * Takes effect only if called before toolEntries or brakeEntries is first read.
     */
    fun install(toolsCsv: String, brakesCsv: String) {
        installed[TOOLS_FILE] = toolsCsv
        installed[BRAKES_FILE] = brakesCsv
    }

    /**
     * Lazy, so tables are read on first access only; CSV passed to install afterwards is never
     * seen by this or the derived lists.
     */
    val toolEntries: List<ToolEntry> by lazy { parseTools(read(TOOLS_FILE)) }
    val brakeEntries: List<BrakeEntry> by lazy { parseBrakes(read(BRAKES_FILE)) }

    /** Segments prêts à l'emploi pour la bibliothèque d'outillage. */
    val tools: List<ToolSetup> by lazy { toolEntries.map { it.tool } }

    /**
     * For duplicate names the last CSV row wins here, while tools still lists every row.
     */
    private val byName: Map<String, ToolEntry> by lazy { toolEntries.associateBy { it.tool.name } }

    /** Métadonnées sourçables d'un segment du catalogue, identifié par son nom canonique. */
    fun entry(name: String): ToolEntry? = byName[name]

    /** Un outil est un segment du catalogue si son NOM y figure. */
    fun isCatalogTool(tool: ToolSetup): Boolean = byName.containsKey(tool.name)

    /**
     * Pour un segment du catalogue avec une quantité positive, la longueur devient la longueur
     * nominale du segment MULTIPLIÉE par la quantité et l'origine passe à « SHOP_CONFIGURED » ;
     * le nom reste inchangé. Sinon, seule la quantité est mise à jour.
     */
    fun withQuantity(tool: ToolSetup, count: Int): ToolSetup {
        val source = byName[tool.name] ?: return tool.copy(quantity = count)
        // A zero or negative count keeps the existing length and origin.
        if (count <= 0) return tool.copy(quantity = count) // quantité effacée : rien à scaler
        // Scales from the nominal segment, not the current length, so repeated calls don't
        // compound: an 835 mm segment with count 3 gives 2505 mm.
        return tool.copy(
            quantity = count,
            availableLengthMm = source.segmentLengthMm * count,
            equipmentOrigin = "SHOP_CONFIGURED",
        )
    }

    /**
     * Fusionne les caractéristiques du catalogue (tonnage, longueur utile, ouverture, col de
     * cygne) dans les presses déjà connues, et AJOUTE les modèles du catalogue absents de la
     * liste de base. Un champ non renseigné (0 / 0.0) ne remplace jamais une donnée existante.
     */
    fun enrichBrakes(base: List<MachineProfile>): List<MachineProfile> {
        // With no catalogue presses, base comes back untouched, so systemFor is not applied
        // either.
        if (brakeEntries.isEmpty()) return base
        // Duplicate keys keep the last row here, whereas additions keep the first via distinctBy.
        val byKey = brakeEntries.associateBy { key(it.maker, it.model) }
        val consumed = HashSet<String>()
        val enriched = base.map { machine ->
            if (machine.kind != MachineKind.PRESS_BRAKE) return@map machine
            val hit = byKey[key(machine.maker, machine.model)]
            // Système d'outillage complété selon la marque (cf. systemFor).
            val withSystem = machine.copy(toolingSystem = systemFor(machine.maker, machine.toolingSystem))
            if (hit == null) return@map withSystem
            // Several base machines may match one entry; marking it keeps it out of additions.
            consumed.add(key(hit.maker, hit.model))
            withSystem.copy(
                forceTons = if (hit.forceTons > 0) hit.forceTons else machine.forceTons,
                workingLengthMm = if (hit.bendingLengthMm > 0) hit.bendingLengthMm else machine.workingLengthMm,
                daylightMm = if (hit.openHeightMm > 0.0) hit.openHeightMm else machine.daylightMm,
                throatDepthMm = if (hit.throatDepthMm > 0.0) hit.throatDepthMm else machine.throatDepthMm,
            )
        }
        // Maps each lowercased maker to the tooling system of its first press brake in base.
        val systemByMaker = base.filter { it.kind == MachineKind.PRESS_BRAKE }
            .groupBy { it.maker.lowercase() }.mapValues { it.value.first().toolingSystem }
        val additions = brakeEntries
            // Seuls les modèles non encore fusionnés et portant FORCE ET LONGUEUR de pliage sont ajoutés.
            .filter { key(it.maker, it.model) !in consumed && it.forceTons > 0 && it.bendingLengthMm > 0 }
            .distinctBy { key(it.maker, it.model) }
            .map { entry ->
                val maker = makerName(entry.maker, base)
                // This lookup only lowercases, unlike key, so a maker spelled with different
                // spaces or punctuation falls back to "Universal".
                val system = systemByMaker[entry.maker.lowercase()] ?: "Universal"
                MachineProfile(
                    maker = maker,
                    model = entry.model,
                    forceTons = entry.forceTons,
                    workingLengthMm = entry.bendingLengthMm,
                    quantity = 0,
                    toolingSystem = systemFor(entry.maker, system),
                    daylightMm = entry.openHeightMm,
                    throatDepthMm = entry.throatDepthMm,
                ).withTypicalEnvelope()
            }
        // Base order is preserved, and additions follow in CSV order.
        return enriched + additions
    }

    /** Ajoute le système « Bystronic RF-A » aux presses Bystronic qui ne le listent pas encore. */
    private fun systemFor(maker: String, base: String): String =
        if (maker.equals("Bystronic", ignoreCase = true) &&
            base.split('|').none { it.trim().equals("Bystronic RF-A", ignoreCase = true) }
        ) "$base|Bystronic RF-A" else base

    /** Graphie de la marque déjà connue dans la liste de base, sinon celle du catalogue. */
    private fun makerName(maker: String, base: List<MachineProfile>): String =
        base.firstOrNull { it.maker.equals(maker, ignoreCase = true) }?.maker ?: maker

    /** Clé d'appariement tolérante (casse, espaces, ponctuation) entre les deux CSV. */
    private fun key(maker: String, model: String): String =
        maker.lowercase().filter { it.isLetterOrDigit() } + "|" + model.lowercase().filter { it.isLetterOrDigit() }

    /**
     * Contenu d'une table : CSV fourni par [install] ; sinon ressource embarquée du même chemin ;
     * sinon chaîne vide.
     */
    private fun read(file: String): String =
        installed[file] ?: runCatching {
            // A null class loader, a missing resource or a read error all end as "", which yields
            // empty lists.
            ManufacturerCatalog::class.java.classLoader?.getResourceAsStream(file)
                ?.let { stream -> InputStreamReader(stream, Charsets.UTF_8).buffered().use { it.readText() } }
        }.getOrNull() ?: ""

    /** Parse CSV «;» : 1ʳᵉ ligne d'en-têtes, lignes vides et commentaires «#» ignorés. */
    private fun rows(text: String): List<Map<String, String>> {
        // Strips CR for CRLF files. Only lines whose first character is # count as comments.
        val lines = text.lineSequence().map { it.trimEnd('\r') }
            .filter { it.isNotBlank() && !it.startsWith("#") }.toList()
        if (lines.isEmpty()) return emptyList()
        val headers = lines.first().split(';')
        return lines.drop(1).mapNotNull { line ->
            val cells = line.split(';')
            // There is no quoting, so a ";" inside a value changes the cell count and drops the
            // whole row.
            if (cells.size != headers.size) null else headers.zip(cells).toMap()
        }
    }

    /**
     * Accepts a decimal comma: "12,5" becomes 12.5. Blank or non-numeric values give null.
     */
    private fun num(value: String?): Double? = value?.trim()?.replace(',', '.')?.toDoubleOrNull()

    internal fun parseTools(text: String): List<ToolEntry> = rows(text).mapNotNull { r ->
        val name = r["name"].orEmpty().trim()
        val type = r["type"].orEmpty().trim()
        val system = r["system"].orEmpty().trim()
        val source = r["source_url"].orEmpty().trim()
        // toInt truncates: "835.9" becomes 835, and "0.5" becomes 0, which rejects the row.
        val length = num(r["length"])?.toInt() ?: 0
        // Sans nom, système, source URL constructeur ou longueur nominale → ligne ignorée.
        if (name.isEmpty() || system.isEmpty() || source.isEmpty() || length <= 0) return@mapNotNull null
        val radius = num(r["radius"]) ?: 0.0
        val width = num(r["v"]) ?: 0.0
        // Charge : seule une valeur positive est retenue, sinon inconnue.
        val minLoad = num(r["load"])?.takeIf { it > 0.0 }
        // Punches need a positive radius and dies a positive V width. Any other type drops the
        // row.
        val tool = when (type) {
            "PUNCH" -> if (radius > 0.0) {
                ToolSetup(name, radius, 0.0, minLoad ?: 0.0, length, minLoad != null, 0, system, ORIGIN)
            } else {
                null
            }
            "DIE" -> if (width > 0.0) {
                ToolSetup(name, 0.0, width, minLoad ?: 0.0, length, minLoad != null, 0, system, ORIGIN)
            } else {
                null
            }
            else -> null
        } ?: return@mapNotNull null
        ToolEntry(
            tool = tool,
            maker = r["maker"].orEmpty().trim(),
            article = r["article"].orEmpty().trim(),
            type = type,
            segmentLengthMm = length,
            heightMm = num(r["height"]) ?: 0.0,
            angleDeg = num(r["angle"]) ?: 0.0,
            sourceUrl = source,
            sourcePage = r["source_page"].orEmpty().trim(),
        )
    }

    internal fun parseBrakes(text: String): List<BrakeEntry> = rows(text).mapNotNull { r ->
        val maker = r["maker"].orEmpty().trim()
        val model = r["model"].orEmpty().trim()
        val source = r["source_url"].orEmpty().trim()
        // Numeric fields may be absent. They stay 0 and are filtered later by enrichBrakes.
        if (maker.isEmpty() || model.isEmpty() || source.isEmpty()) return@mapNotNull null
        BrakeEntry(
            maker = maker,
            model = model,
            forceTons = num(r["force_t"])?.let { Math.rint(it).toInt() } ?: 0,
            bendingLengthMm = num(r["bending_length_mm"])?.toInt() ?: 0,
            openHeightMm = num(r["open_height_mm"]) ?: 0.0,
            throatDepthMm = num(r["throat_depth_mm"]) ?: 0.0,
            sourceUrl = source,
        )
    }

    private const val TOOLS_FILE = "catalog/bending_tools.csv"
    private const val BRAKES_FILE = "catalog/press_brakes.csv"
}
