package com.garritec.talk

/** Talk — what we heard, and the tongue we'd have it said in:
 *  the tongues, the log of things said, and how it is laid out on the glass.
 */
object Talk {

    /** kept, this many of what was heard */
    const val KEEP = 20
    /** columns per line */
    const val COLS = 36
    const val LINES = 6

    /** a tongue: its code, the name shown for it, and its speech tag */
    data class Tongue(val code: String, val name: String, val speech: String)

    val TONGUES = listOf(
        Tongue("ko", "한국어", "ko-KR"),
        Tongue("en", "English", "en-US"),
        Tongue("ja", "日本語", "ja-JP"),
        Tongue("zh", "中文", "zh-CN"),
        Tongue("es", "Español", "es-ES"),
        Tongue("vi", "Tiếng Việt", "vi-VN"),
        Tongue("th", "ไทย", "th-TH"),
        Tongue("fr", "Français", "fr-FR"),
        Tongue("de", "Deutsch", "de-DE"),
        Tongue("ru", "Русский", "ru-RU"),
    )

    fun tongue(code: String) = TONGUES.firstOrNull { it.code == code } ?: TONGUES[0]

    fun nextTongue(code: String): String {
        val i = TONGUES.indexOfFirst { it.code == code }
        return TONGUES[(if (i >= 0) i + 1 else 0) % TONGUES.size].code
    }

    /** Who said it */
    enum class Who { ME, THEM }

    data class Said(val who: Who, val heard: String, val turned: String = "", val at: Long = 0)

    /** the instructions for turning text from one tongue into another */
    fun orders(from: Tongue, to: Tongue): String =
        "You translate speech between two people talking face to face. " +
        "Translate the ${from.name} text the user gives you into ${to.name}. " +
        "Output only the translation — no quotes, no explanation, no notes, no " +
        "romanisation, no label such as 'Translation:'. Keep it short and natural " +
        "for speech. If the text is already in ${to.name}, repeat it unchanged."

    /** take the quotes and the labels back off, whatever the model put them on */
    fun tidy(raw: String): String {
        var s = raw.trim()
        if (s.isEmpty()) return s
        // a leading "Translation:" label
        s = Regex("^\\s*(translation|번역|translated)\\s*[::]\\s*", RegexOption.IGNORE_CASE)
            .replace(s, "")
        s = s.removePrefix("```").removeSuffix("```").trim()
        // one matched pair of quotes around the whole thing, with no such quote inside
        for ((l, r) in listOf('"' to '"', '“' to '”', '\'' to '\'', '「' to '」')) {
            if (s.length >= 2 && s.first() == l && s.last() == r) {
                val inner = s.substring(1, s.length - 1)
                if (inner.any { it == l || it == r }) continue
                s = inner.trim()
            }
        }
        return s.trim()
    }

    /** keep the last [KEEP] of things said */
    fun put(log: List<Said>, s: Said) = (log + s).takeLast(KEEP)

    /** attach the turning to the last thing said */
    fun turn(log: List<Said>, turned: String): List<Said> {
        if (log.isEmpty()) return log
        val last = log.last()
        return log.dropLast(1) + last.copy(turned = turned)
    }

    /**
     * how wide a character is on the glass: wide ones (CJK, Hangul,
     * fullwidth forms) take two columns, the rest one.
     */
    fun cols(c: Char): Int {
        val cp = c.code
        val wide = (cp in 0x1100..0x115F) || (cp in 0x2E80..0xA4CF) ||
                   (cp in 0xAC00..0xD7A3) || (cp in 0xF900..0xFAFF) ||
                   (cp in 0xFE30..0xFE6F) || (cp in 0xFF00..0xFF60) ||
                   (cp in 0xFFE0..0xFFE6)
        return if (wide) 2 else 1
    }

    fun width(s: String) = s.sumOf { cols(it) }

    /** wrap at [max] columns, breaking between words */
    fun wrap(text: String, max: Int = COLS): List<String> {
        val out = ArrayList<String>()
        for (raw in text.split('\n')) {
            if (raw.isBlank()) continue
            var line = StringBuilder()
            var w = 0
            for (word in raw.split(' ').filter { it.isNotEmpty() }) {
                val ww = width(word)
                // a word wider than the line is cut into pieces by columns;
                // its last piece starts the next line
                if (ww > max) {
                    if (line.isNotEmpty()) { out.add(line.toString()); line = StringBuilder(); w = 0 }
                    var part = StringBuilder(); var pw = 0
                    for (c in word) {
                        val cw = cols(c)
                        if (pw + cw > max) { out.add(part.toString()); part = StringBuilder(); pw = 0 }
                        part.append(c); pw += cw
                    }
                    if (part.isNotEmpty()) { line = part; w = pw }
                    continue
                }
                val next = if (line.isEmpty()) ww else w + 1 + ww
                if (next > max) {
                    if (line.isNotEmpty()) out.add(line.toString())
                    line = StringBuilder(word); w = ww
                } else {
                    if (line.isNotEmpty()) line.append(' ')
                    line.append(word); w = next
                }
            }
            if (line.isNotEmpty()) out.add(line.toString())
        }
        return out
    }

    /**
     * the newest of the log, laid out top to bottom, showing at most [rows]
     * lines.
     */
    fun view(log: List<Said>, rows: Int = LINES, max: Int = COLS): List<String> {
        val lines = ArrayList<String>()
        for (s in log.asReversed()) {
            val mark = if (s.who == Who.THEM) "◀ " else "▶ "
            val text = (if (s.turned.isNotBlank()) s.turned else s.heard)
            val wrapped = wrap(text, max - 2)
            val block = wrapped.map { mark + it }
            if (lines.size + block.size > rows) {
                // a thing that does not fit whole keeps its last lines
                val keep = rows - lines.size
                lines.addAll(0, block.takeLast(maxOf(0, keep)))
                break
            }
            lines.addAll(0, block)
            if (lines.size >= rows) break
        }
        return lines
    }

    /** the line beneath what is said: which tongue is heard, and what the keys do */
    fun foot(mine: String, theirs: String, listening: Boolean, who: Who): String {
        val a = tongue(mine).name
        val b = tongue(theirs).name
        return when {
            listening -> (if (who == Who.THEM) b else a) + " 듣는 중 · 탭: 멈춤"
            else      -> a + " ↔ " + b + " · 탭: 상대 말 듣기 · 길게: 내가 말하기"
        }
    }
}
