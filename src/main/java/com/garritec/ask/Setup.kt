package com.garritec.ask

/** Parses and writes the GLIM1 QR/text setup payload. */
object Setup {
    const val PREFIX = "GLIM1"

    sealed interface Result {
        data class Ok(val conf: Conf) : Result
        data class Bad(val reason: String) : Result
    }

    data class Conf(
        val url: String,
        val model: String,
        val key: String = "",
        val name: String = "",
        val away: String = "",
        val cfId: String = "",
        val cfSecret: String = "",
    ) {
        fun has(road: Road): Boolean = addr(road).isNotBlank()
        fun addr(road: Road): String = if (road == Road.AWAY) away else url
        fun label(): String = name.ifBlank { host() }
        fun host(road: Road = Road.HOME): String = addr(road).substringAfter("://", addr(road)).substringBefore('/').substringBefore(':')
        fun isLocal(road: Road = Road.HOME): Boolean {
            val h = host(road)
            return h == "localhost" || h == "127.0.0.1" || h.endsWith(".local") || h.startsWith("10.") || h.startsWith("192.168.") || Regex("^172\\.(1[6-9]|2\\d|3[01])\\.").containsMatchIn(h)
        }

        fun chatUrl(road: Road = Road.HOME): String {
            var b = addr(road).trimEnd('/')
            if (!b.endsWith("/chat/completions")) b = if (b.endsWith("/v1")) "$b/chat/completions" else "$b/v1/chat/completions"
            return b
        }

        fun headers(road: Road): Map<String, String> {
            val h = linkedMapOf<String, String>()
            if (key.isNotBlank()) h["Authorization"] = "Bearer $key"
            // The two CF-Access headers are sent only on the AWAY road, and only when both id and
            // secret are set.
            if (road == Road.AWAY && cfId.isNotBlank() && cfSecret.isNotBlank()) {
                h["CF-Access-Client-Id"] = cfId
                h["CF-Access-Client-Secret"] = cfSecret
            }
            return h
        }

        /**
         * HOME is tried first when both are set; when neither is set, the first branch matches and
         * HOME alone is returned.
         */
        fun order(): List<Road> = when {
            !has(Road.AWAY) -> listOf(Road.HOME)
            !has(Road.HOME) -> listOf(Road.AWAY)
            else -> listOf(Road.HOME, Road.AWAY)
        }

        fun roadName(road: Road): String = when (road) {
            Road.HOME -> name.ifBlank { "집" }
            Road.AWAY -> "밖"
        }

        enum class Road { HOME, AWAY }
    }

    fun parse(raw: String?): Result {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return Result.Bad("빈 QR입니다")
        if (!s.startsWith(PREFIX)) return Result.Bad("Glim 설정 QR이 아닙니다")
        val f = fields(s.removePrefix(PREFIX).trim())
        val url = f["url"].orEmpty().trim()
        val model = f["model"].orEmpty().trim()
        if (url.isEmpty()) return Result.Bad("주소(url)가 없습니다")
        if (!url.startsWith("http://") && !url.startsWith("https://")) return Result.Bad("주소는 http:// 나 https:// 로 시작해야 합니다")
        if (model.isEmpty()) return Result.Bad("모델 이름(model)이 없습니다")
        val away = f["away"].orEmpty().trim()
        if (away.isNotEmpty() && !away.startsWith("http://") && !away.startsWith("https://")) return Result.Bad("밖 주소(away)는 http:// 나 https:// 로 시작해야 합니다")
        return Result.Ok(Conf(url, model, f["key"].orEmpty().trim(), f["name"].orEmpty().trim(), away, f["cfid"].orEmpty().trim(), f["cfsecret"].orEmpty().trim()))
    }

    fun write(c: Conf): String {
        fun quote(v: String) = if (v.any { it.isWhitespace() }) "\"$v\"" else v
        val parts = mutableListOf(PREFIX)
        listOf(
            c.url to "url",
            c.away to "away",
            c.model to "model",
            c.key to "key",
            c.name to "name",
            c.cfId to "cfid",
            c.cfSecret to "cfsecret",
        ).forEach { (v, k) -> if (v.isNotBlank()) parts += "$k=${quote(v)}" }
        return parts.joinToString(" ")
    }

    internal fun fields(s: String): Map<String, String> {
        val r = linkedMapOf<String, String>()
        var i = 0
        while (i < s.length) {
            while (i < s.length && s[i].isWhitespace()) i++
            if (i >= s.length) break
            // A key runs up to the next '='; once no '=' remains, the rest of the input is
            // dropped.
            val eq = s.indexOf('=', i)
            if (eq < 0) break
            val k = s.substring(i, eq).trim()
            i = eq + 1
            // A trailing "key=" ends the input with an empty value.
            if (i >= s.length) {
                r[k] = ""
                break
            }
            val v: String
            // A quoted value runs to the next quote, or to the end if unclosed; an unquoted one
            // stops at whitespace, so `name="My PC" model=x` gives "My PC" and "x".
            if (s[i] == '"') {
                val q = s.indexOf('"', i + 1)
                if (q < 0) {
                    v = s.substring(i + 1); i = s.length
                } else {
                    v = s.substring(i + 1, q); i = q + 1
                }
            } else {
                val b = i
                while (i < s.length && !s[i].isWhitespace()) i++
                v = s.substring(b, i)
            }
            // Empty keys are skipped, and a repeated key keeps its last value.
            if (k.isNotEmpty()) r[k] = v
        }
        return r
    }
}
