/*
 * Offers LR, which tries LM on the whole text and then on each sentence, with and without its
 * final period. Sentences left untranslated are kept as they are.
 */
@file:JvmName("ServerStatusTextKt")

package com.selnotra.app.ui

import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.LM

/**
 * Splits after "abc. " only before an uppercase letter, so "z.B. Text" stays whole.
 */
val SENTENCE_END = Regex("(?<=[^\\s.]{3}\\.)\\s+(?=\\p{Lu})")
/** Übersetzt einen Text als Ganzes oder, wenn das nicht gelingt, Satz für Satz. */
fun LR(text: String): String {
    if (I18n.currentCode == "de" || text.isBlank()) return text
    val direct = LM(text)
    if (direct != text) return direct
    return text.trim().split(SENTENCE_END).filter { it.isNotBlank() }.joinToString(" ") { sentence ->
        val full = LM(sentence)
        if (full != sentence) full
        else sentence.removeSuffix(".").let { bare ->
            val shown = LM(bare)
            if (shown != bare) "$shown." else sentence
        }
    }
}
