/*
 * Sends one JPEG and one question as a streaming chat request, trying the configured roads in
 * order until one reports a result. ask saves the system text and token cap in fields that body
 * reads later, then runs one for each road. Every road except the last uses short timeouts and can
 * pass silently to the next road if it fails before any text arrives. one posts the JSON, reads
 * the event stream line by line through Sse, and sends growing text, completion or a readable
 * failure to the Watcher.
 */
package com.garritec.ask

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONObject

/**
 * 사진 한 장과 물음 하나를 chat 끝점에 보내고 답을 스트림으로 받는다.
 * conf의 순서를 그대로 쓴다: 앞의 길이 실패하면 다음 길로 넘어간다.
 */
class Vision(private val conf: Setup.Conf) {

    interface Watcher {
        /** 아직 전부가 아닐 수 있다 — 조각마다 지금까지의 전부를 보낸다 */
        fun piece(whole: String)
        fun done(whole: String)
        /** 실패 — 이유는 사람이 읽을 말로 미리 번역돼 있다 */
        fun failed(reason: String)
        /** 지금 시도하는 길. 기본은 신경 안 씀 */
        fun road(road: Setup.Conf.Road) {}
    }

    /**
     * ask sets told and cap before any road runs, and body reads them, so all roads of one call
     * share them; a second ask on the same instance overwrites them.
     */
    @Volatile private var told: String? = null
    @Volatile private var cap: Int = 160
    private val cancelled = AtomicBoolean(false)

    /** 한 번 켜면 진행 중인 시도와 남은 길이 모두 멈춘다 */
    fun cancel() { cancelled.set(true) }

    /**
     * 사진 한 장 + 물음 하나를 안내문(system)과 함께 건넨다.
     *
     * 마지막 길이 아니면 짧은 시간 제한으로 시도하고, 아무것도 내보내기 전에
     * 실패하면 조용히 다음 길로 넘어간다.
     */
    fun ask(jpeg: ByteArray, question: String, lang: String, w: Watcher,
            system: String? = null, tokens: Int = 160) {
        told = system
        cap = tokens
        val roads = conf.order()
        // With three roads, indices 0 and 1 run with firstByteOnly true and index 2 with false; a
        // single road always gets the long timeouts.
        roads.forEachIndexed { i, road ->
            val last = i == roads.size - 1
            // one returns true once the outcome has been reported (done, failed or cancelled),
            // which ends the loop.
            if (one(jpeg, question, lang, road, !last, w)) return
            if (cancelled.get()) return
        }
    }

    /**
     * 한 길. firstByteOnly면 연결 2.5초/읽기 12초, 아니면 8초/45초.
     * false는 조용히 다음 길로 넘기라는 뜻이다.
     */
    private fun one(jpeg: ByteArray, question: String, lang: String,
                    road: Setup.Conf.Road, firstByteOnly: Boolean,
                    w: Watcher): Boolean {
        var con: HttpURLConnection? = null
        var emitted = false
        try {
            con = (URL(conf.chatUrl(road)).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = if (firstByteOnly) 2500 else 8000
                readTimeout = if (firstByteOnly) 12000 else 45000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "text/event-stream")
                for ((k, v) in conf.headers(road)) setRequestProperty(k, v)
            }
            // The road is announced before the body is written, so the watcher learns of the
            // attempt even if sending then fails.
            w.road(road)
            con.outputStream.use { it.write(body(jpeg, question, lang).toString().toByteArray()) }
            val code = con.responseCode
            // A non-2xx status is reported at once and returns true, so an HTTP error never falls
            // through to the next road, even on a short-timeout road.
            if (code !in 200..299) {
                val detail = con.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                w.failed(httpReason(code, detail))
                return true
            }
            val sse = Sse()
            var stop = false
            BufferedReader(InputStreamReader(con.inputStream, Charsets.UTF_8)).use { rd ->
                while (!stop) {
                    // Cancel is checked only between reads; a readLine that is blocked waits until
                    // the read timeout.
                    if (cancelled.get()) { stop = true; break }
                    val line = rd.readLine() ?: break
                    val text = sse.line(line)
                    // An error event ends the road as failed; return@use leaves only the reader
                    // block, and stop keeps done from firing afterwards.
                    sse.error?.let { w.failed(Sse.tidy(it, 90)); stop = true; return@use }
                    // piece always receives the whole text so far, not just the new fragment.
                    if (text.isNotEmpty()) { emitted = true; w.piece(Sse.tidy(sse.text())) }
                    if (sse.done) break
                }
            }
            // done fires when the stream ends by end of input or a done marker, unless an error
            // event or cancel stopped the loop.
            if (!stop && !cancelled.get()) w.done(Sse.tidy(sse.text()))
            return true
        } catch (e: Exception) {
            if (cancelled.get()) return true    // 취소됐으면 실패를 알리지 않는다
            // 아직 아무것도 안 나갔으면 조용히 다음 길로
            if (firstByteOnly && !emitted) return false
            w.failed(reasonOf(e))
            return true
        } finally {
            // disconnect runs on every exit, and its own exceptions are dropped so they cannot
            // replace the result already returned.
            try { con?.disconnect() } catch (_: Exception) {}
        }
    }

    /**
     * If told is null, the language's default system text is used; the image goes inline as a
     * base64 data URL, which makes the payload about a third larger than the JPEG.
     */
    internal fun body(jpeg: ByteArray, question: String, lang: String): JSONObject {
        val b64 = Base64.getEncoder().encodeToString(jpeg)
        return JSONObject()
            .put("model", conf.model)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system")
                    .put("content", told ?: system(lang)))
                .put(JSONObject().put("role", "user").put("content", JSONArray()
                    .put(JSONObject().put("type", "text").put("text", question))
                    .put(JSONObject().put("type", "image_url")
                        .put("image_url", JSONObject().put("url", "data:image/jpeg;base64,$b64")))
                )))
            .put("stream", true)
            .put("max_tokens", cap)
            .put("temperature", 0.2)
    }

    companion object {
        // 렌즈에 뜨는 답을 위한 안내문 — 180자 이내, 안 보이면 안 보인다고
        fun system(lang: String): String = if (lang == "en")
            "You write short answers shown on a smart-glasses lens. The picture was just taken " +
            "by the glasses camera. Say only what the picture shows, in English, at most 180 " +
            "characters. If something is too small or blurry to read, say so plainly instead of " +
            "guessing. No markdown, no lists, no emoji."
        else
            "너는 스마트 안경 렌즈에 뜨는 짧은 답을 쓴다. 사진은 안경 카메라가 방금 찍은 " +
            "것이다. 사진에서 보이는 것만, 한국어로 180자 이내로 답한다. 작거나 흐려서 읽을 " +
            "수 없으면 지어내지 말고 읽을 수 없다고 말한다. 마크다운, 목록, 이모지는 쓰지 않는다."

        fun defaultQuestion(lang: String) = if (lang == "en") "What is in front of me?" else "앞에 뭐가 보여?"

        // 예외를 사람이 읽을 말로
        internal fun reasonOf(e: Exception): String = when (e) {
            is UnknownHostException -> "주소를 찾지 못했습니다. 안경이 Wi-Fi에 붙어 있는지 보세요"
            is SocketTimeoutException -> "모델 서버가 답하지 않습니다"
            is SSLException -> "보안 연결이 되지 않습니다"
            else -> {
                // Known exception types are matched first; otherwise the message is searched
                // case-insensitively, and a blank message gives the generic text.
                val message = e.message.orEmpty()
                when {
                    message.contains("ECONNREFUSED", true) ||
                    message.contains("refused", true) ->
                        "모델 서버가 연결을 받지 않습니다. PC에서 켜져 있는지 보세요"
                    message.contains("ENETUNREACH", true) ||
                    message.contains("Network is unreachable", true) ->
                        "안경이 Wi-Fi에 붙어 있지 않습니다"
                    message.isBlank() -> "보내지 못했습니다"
                    else -> Sse.tidy(message, 70)
                }
            }
        }

        // HTTP 실패 코드를 사람이 읽을 말로
        internal fun httpReason(code: Int, detail: String): String = when (code) {
            401, 403 -> "키가 거절됐습니다. 설정 QR을 다시 읽어 주세요"
            404 -> "주소에 그 끝점이 없습니다. 모델 서버 주소를 확인해 주세요"
            413 -> "사진이 너무 큽니다"
            429 -> "요청이 너무 잦습니다. 잠시 뒤 다시"
            in 500..599 -> "모델 서버가 오류를 냈습니다 ($code)"
            else -> {
                // For other codes, this tries to read error.message from a JSON body; unparseable
                // or blank detail falls back to the message with the code.
                val msg = try { JSONObject(detail).optJSONObject("error")?.optString("message") } catch (_: Exception) { null }
                if (msg.isNullOrBlank()) "모델 서버가 거절했습니다 ($code)" else Sse.tidy(msg, 80)
            }
        }
    }
}
