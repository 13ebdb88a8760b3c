/*
 * Reads hole diameters from the third semicolon-separated field of each pipe-separated row and
 * counts the positive ones by diameter rounded to one decimal, sorted ascending. Every other
 * method rebuilds these groups on each call and renders them as a total, a German sentence or a
 * compact label.
 */
package com.selnotra.app.domain

object HoleSummary {
    data class Group(val diameterMm: Double, val count: Int)

    /**
     * Math.rint works on the value scaled by ten, so 8.04 and 7.96 both become 8.0 and form one
     * group of two.
     */
    fun groups(specs: String): List<Group> =
        specs.split('|')
            .mapNotNull { row ->
                val parts = row.split(';').map { it.trim().replace(',', '.') }
                /**
                 * Rows with fewer than three fields or non-numeric text give null and are dropped.
                 */
                val diameter = parts.getOrNull(2)?.toDoubleOrNull()
                diameter?.takeIf { it > 0.0 }
            }
            .groupBy { Math.rint(it * 10.0) / 10.0 }
            .map { (diameter, values) -> Group(diameter, values.size) }
            .sortedBy { it.diameterMm }

    /**
     * holeCount acts as a floor, so groups summing to 3 with holeCount 5 return 5.
     */
    fun total(specs: String, holeCount: Int = 0): Int = maxOf(groups(specs).sumOf { it.count }, holeCount)

    fun sentence(specs: String, holeCount: Int = 0): String {
        val groups = groups(specs)
        if (groups.isEmpty()) return if (holeCount > 0) "$holeCount Bohrungen" else "Keine Bohrungen erkannt"
        return groups.map { group ->
            val diameter = GeometryFormat.mm(group.diameterMm)
            if (group.count == 1) "1 Bohrung Durchmesser $diameter" else "${group.count} Bohrungen Durchmesser $diameter"
        }.joinGerman()
    }

    fun compact(specs: String, holeCount: Int = 0): String {
        val groups = groups(specs)
        if (groups.isEmpty()) return if (holeCount > 0) "$holeCount×" else "keine"
        return groups.joinToString(" · ") { group ->
            "${group.count}× Ø${GeometryFormat.mm(group.diameterMm)}"
        }
    }

    /**
     * Two items give "a und b", and three give "a, b und c".
     */
    private fun List<String>.joinGerman(): String = when {
        isEmpty() -> ""
        size == 1 -> first()
        else -> dropLast(1).joinToString(", ") + " und " + last()
    }
}
