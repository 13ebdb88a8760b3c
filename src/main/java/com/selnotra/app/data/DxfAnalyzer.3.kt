package com.selnotra.app.data

import com.selnotra.app.domain.GeometryAnalysis
import java.io.File

class DxfAnalyzer {

    /**
     * Entrada pública. Analiza el DXF y, si hay dudas de capa en `layerDoubts`, permite aplicar las
     * elecciones del usuario.
     *
     * [lineChoices] = decisiones ya tomadas por el usuario, formato `"<rowKey>=<E|X>^..."`. Cuando hay
     * decisiones, el DXF se re-analiza aplicándolas.
     */
    fun analyze(file: File, lineChoices: String = ""): GeometryAnalysis {
        val first = analyzeOnce(file, emptyMap(), emptySet())
        // Malformed pairs and values other than E or X are dropped; a repeated key keeps its last
        // value. An empty string gives no choices, so the first result is returned.
        val choices = lineChoices.split("^").mapNotNull { p ->
            val kv = p.split("=")
            if (kv.size == 2 && kv[1] in setOf("E", "X")) kv[0] to kv[1] else null
        }.toMap()

        // Re-analiza aplicando las elecciones a las capas que dudaron en el primer análisis
        // (entrada "LAYERS~" de layerDoubts) y conserva las dudas del primer análisis.
        if (choices.isNotEmpty() && first.layerDoubts.isNotBlank()) {
            // Layers come from the third "~" field of the first "LAYERS~" entry, split on " · ";
            // without that entry the set is empty.
            val doubtLayers = first.layerDoubts.split("^")
                .firstOrNull { it.startsWith("LAYERS~") }?.split("~")?.getOrNull(2).orEmpty()
                .split(" · ").filter { it.isNotBlank() }.toSet()

            val conciliated = analyzeOnce(file, choices, doubtLayers)
            return conciliated.copy(
                layerDoubts = first.layerDoubts,
            )
        }
        return first
    }
}
