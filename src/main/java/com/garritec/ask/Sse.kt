package com.garritec.ask

import org.json.JSONObject

/**
 * Reads a chat-completions event stream one line at a time: the text of each delta, the end
 * ([DONE] or a finish reason) and an error event.
 */
class Sse {
    private val all = StringBuilder()
    var done = false
        private set
    var error: String? = null
        private set

    /** one raw line in; the new text it added out (blank, comment and junk lines add none) */
    fun line(raw: String): String {
        val s = raw.trim()
        if (!s.startsWith("data:")) return ""
        val data = s.removePrefix("data:").trim()
        if (data == "[DONE]") { done = true; return "" }
        val o = try { JSONObject(data) } catch (_: Exception) { return "" }
        if (o.has("error")) {
            val e = o.optJSONObject("error")
            error = e?.optString("message").orEmpty().ifBlank { o.opt("error").toString() }
            return ""
        }
        val c = o.optJSONArray("choices")?.optJSONObject(0) ?: return ""
        if (!c.isNull("finish_reason")) done = true
        val d = c.optJSONObject("delta") ?: return ""
        val fresh = if (d.isNull("content")) "" else d.optString("content")
        all.append(fresh)
        return fresh
    }

    fun text(): String = all.toString()

    companion object {
        /** trimmed, and cut to at most [max] characters */
        fun tidy(s: String, max: Int = 600): String {
            val t = s.trim()
            return if (t.length <= max) t else t.take(max - 1).trimEnd() + "…"
        }
    }
}
