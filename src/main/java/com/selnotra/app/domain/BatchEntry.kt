package com.selnotra.app.domain

/** Один файл пакета для расчёта (путь + имя + детали для UI). */
data class BatchEntry(
    val path: String,
    val name: String,
    val line: String,
)
