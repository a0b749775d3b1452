/*
 * Turns a subtitle line into ruby annotation JSON and space-separated romaji, using readings from
 * the kuromoji IPADIC tokenizer. annotate splits the text at newlines, tokenizes each line, and
 * turns every token into a RubyWord through wordFor. align splits a word into kanji and non-kanji
 * runs and matches them against the reading to find each kanji run's kana. toRomaji spells the
 * reading, and the tokenizer is built lazily on first use.
 */
package com.brarinex.app.subtitle

import com.atilika.kuromoji.ipadic.Tokenizer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 日文注音：用 kuromoji（IPADIC）分词取读音，汉字部分标平假名，整词给罗马音。
 * 不含假名的行（中文等）不注音，两项都为 null。
 */
object JapaneseAnnotator {
    data class Annotation(val rubyJson: String?, val romaji: String?)

    private val tokenizer by lazy { Tokenizer() }

    fun annotate(text: String): Annotation {
        // Text with no hiragana or katakana returns both fields null without touching the
        // tokenizer.
        if (text.none { it in '\u3041'..'\u3096' || it in '\u30a1'..'\u30fa' }) return Annotation(null, null)
        val words = ArrayList<RubyWord>()
        text.split('\n').forEachIndexed { i, line ->
            if (i > 0) words.add(RubyWord(listOf(RubySegment("\n"))))
            tokenizer.tokenize(line).forEach { words.add(wordFor(it.surface, it.reading)) }
        }
        // Only words with a reading add romaji; if none do, romaji is null.
        val romaji = words.mapNotNull { it.romaji }.joinToString(" ").ifBlank { null }
        return Annotation(Json.encodeToString(words), romaji)
    }

    private fun wordFor(surface: String, reading: String?): RubyWord {
        val hasJapanese = surface.any { isKanji(it) || it in '\u3041'..'\u30fc' }
        if (!hasJapanese) return RubyWord(listOf(RubySegment(surface)))
        // A reading of "*" means unknown, so the surface itself is used.
        val kana = toHiragana(reading?.takeIf { it != "*" } ?: surface)
        return RubyWord(align(surface, kana), toRomaji(kana).ifEmpty { null })
    }

    /** 把读音分给汉字段：假名段按字面对齐，对不上时整词标注。 */
    private fun align(surface: String, kana: String): List<RubySegment> {
        val runs = Regex("""\p{IsHan}+|々+|[^\p{IsHan}々]+""").findAll(surface).map { it.value }.toList()
        if (runs.none { isKanji(it[0]) }) return listOf(RubySegment(surface))
        // Kana runs must match literally and kanji runs match lazily: 食べる with reading たべる builds
        // (.+?)べる, so 食 gets た. If nothing matches, the whole word gets one reading.
        val pattern = runs.joinToString("") { if (isKanji(it[0])) "(.+?)" else Regex.escape(toHiragana(it)) }
        val match = Regex("^$pattern$").find(kana) ?: return listOf(RubySegment(surface, kana))
        var group = 1
        return runs.map { if (isKanji(it[0])) RubySegment(it, match.groupValues[group++]) else RubySegment(it) }
    }

    private fun isKanji(c: Char) = c == '々' || Character.UnicodeScript.of(c.code) == Character.UnicodeScript.HAN

    private fun toHiragana(s: String) = String(CharArray(s.length) { i ->
        val c = s[i]
        // Katakana sits 0x60 above the matching hiragana, so subtracting maps カ to か; other
        // characters pass through unchanged.
        if (c in '\u30a1'..'\u30f6') c - 0x60 else c
    })

    /**
     * Each entry is a kana followed by its romaji, so the first character becomes the key.
     */
    private val ROMAJI: Map<Char, String> = ("あa いi うu えe おo かka きki くku けke こko さsa しshi すsu せse そso " +
        "たta ちchi つtsu てte とto なna にni ぬnu ねne のno はha ひhi ふfu へhe ほho まma みmi むmu めme もmo " +
        "やya ゆyu よyo らra りri るru れre ろro わwa ゐi ゑe をo んn がga ぎgi ぐgu げge ごgo ざza じji ずzu " +
        "ぜze ぞzo だda ぢji づzu でde どdo ばba びbi ぶbu べbe ぼbo ぱpa ぴpi ぷpu ぺpe ぽpo ゔvu " +
        "ぁa ぃi ぅu ぇe ぉo ゃya ゅyu ょyo ゎwa")
        .split(' ').associate { it[0] to it.substring(1) }

    /** 平假名 → 罗马音（黑本式）：拗音、促音、长音符。 */
    private fun toRomaji(kana: String): String {
        val out = StringBuilder()
        var geminate = false
        for (c in kana) {
            when {
                // っ doubles the next consonant: って gives tte, and before ch a t is used, so っち
                // gives tchi.
                c == 'っ' -> { geminate = true; continue }
                // ー repeats the last vowel written.
                c == 'ー' -> out.lastOrNull { it in "aeiou" }?.let { out.append(it) }
                // Small ya, yu and yo replace the trailing i: き then ゃ gives kya, while し then ゃ
                // gives sha with no y.
                c in "ゃゅょ" && out.endsWith("i") -> {
                    out.setLength(out.length - 1)
                    val stem = out.takeLastWhile { it !in "aeiou" }
                    out.append(if (stem.endsWith("sh") || stem.endsWith("ch") || stem.endsWith("j")) "" else "y")
                    out.append(ROMAJI.getValue(c).last())
                }
                // A small vowel replaces the previous vowel: ふぁ gives fa.
                c in "ぁぃぅぇぉ" && out.isNotEmpty() -> {
                    out.setLength(out.length - 1)
                    out.append(ROMAJI.getValue(c))
                }
                else -> {
                    // Characters missing from the table, such as punctuation, add nothing.
                    val r = ROMAJI[c] ?: continue
                    if (geminate) out.append(if (r.startsWith("ch")) 't' else r[0])
                    out.append(r)
                }
            }
            geminate = false
        }
        return out.toString()
    }
}
