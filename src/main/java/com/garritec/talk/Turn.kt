/*
 * Runs one translation on a background thread, trying each road from conf.order() in turn. For
 * each road it POSTs a streaming chat body, feeds every response line to Sse and posts the tidied
 * running text to a Watcher on the main thread. Roads other than the last use short timeouts and
 * hand over to the next road only when an exception strikes before any text arrives; every other
 * outcome ends the turn. A volatile count of runs, moved on by cancel(), drops the work begun
 * before it and mutes its callbacks that are still queued.
 */
package com.garritec.talk

import android.os.Handler
import android.os.Looper
import com.garritec.ask.Setup
import com.garritec.ask.Sse
import com.garritec.kit.Hud
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * **Turn** — 한 번의 통역. 보내고, 읽고, 따라오게 한다.
 *
 * 모델 서버에 붙어 이벤트 스트림을 오는 대로 읽고, 그때그때 누적본을 넘긴다.
 */
class Turn(private val conf: Setup.Conf) {

    /**
     * Callbacks always arrive on the main thread through say; piece may fire many times, then at
     * most one of done or failed ends the turn, and none fire after a cancel.
     */
    interface Watcher {
        /** 지금까지 다 받은 번역 — 이미 다듬어진 모양 */
        fun piece(whole: String)
        /** 끝. 받은 번역 전체 */
        fun done(whole: String)
        fun failed(reason: String)
    }

    private val ui = Handler(Looper.getMainLooper())
    /**
     * Volatile so a cancel from the main thread is seen by the worker. Each worker keeps the run
     * that its go began in (mine) and is dropped once runs has moved on; dropped is read before
     * each road, before each line read and inside every posted callback.
     */
    @Volatile private var runs = 0
    private val mine = ThreadLocal<Int>()
    private val dropped get() = mine.get() != runs

    fun cancel() {
        runs++
    }

    fun go(text: String, from: Talk.Tongue, to: Talk.Tongue, w: Watcher) {
        // Taken before the thread starts, so the same Turn can run again after a cancel while the
        // cancelled worker stays dropped.
        val run = runs
        thread(name = "glim-turn") {
            mine.set(run)
            // 요청하는 동안 "일하는 중" 표시 — 어느 모델을 부르든 공통
            Hud.Work.begin()
            try {
                val picks = conf.order()
                picks.forEachIndexed { i, road ->
                    if (dropped) return@thread
                    // With three roads, the first two run quick (2 s connect, 8 s read) and the
                    // third gets 6 s and 20 s; with no roads nothing is sent and the Watcher hears
                    // nothing.
                    val last = i == picks.size - 1
                    val done = one(text, from, to, road, w, quick = !last)
                    // false only comes from a quick road that threw before any text arrived.
                    if (done) return@thread
                }
            } finally {
                Hud.Work.end()
            }
        }
    }

    /**
     * 한 길로 번역을 받아낸다.
     * @return true면 여기서 끝, false면 아직 한 마디도 못 받은 것 -> 다음 길로 넘어간다
     */
    private fun one(
        text: String, from: Talk.Tongue, to: Talk.Tongue,
        road: Setup.Conf.Road, w: Watcher, quick: Boolean,
    ): Boolean {
        var con: HttpURLConnection? = null
        var got = false
        try {
            con = (URL(conf.chatUrl(road)).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // 마지막이 아닌 길은 오래 끌지 않는다 — 안 되면 바로 다음 길로 넘어가게
                connectTimeout = if (quick) 2000 else 6000
                readTimeout = if (quick) 8000 else 20000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "text/event-stream")
                // 길마다 덧붙일 머리
                conf.headers(road).forEach { (k, v) -> setRequestProperty(k, v) }
            }
            con.outputStream.use {
                it.write(body(text, from, to).toString().toByteArray(Charsets.UTF_8))
            }
            val code = con.responseCode
            // A non-2xx status ends the whole turn even on a quick road; only exceptions fall
            // through to the next road.
            if (code !in 200..299) {
                say(w) { w.failed("모델 서버가 거절했습니다 ($code)") }
                return true
            }

            val sse = Sse()
            BufferedReader(InputStreamReader(con.inputStream, Charsets.UTF_8)).use { r ->
                while (true) {
                    // Checked only between lines, so a cancel during a blocked readLine waits for
                    // the next line or the read timeout.
                    if (dropped) return true
                    val line = r.readLine() ?: break
                    val fresh = sse.line(line)
                    sse.error?.let {
                        say(w) { w.failed(Sse.tidy(it, 90)) }
                        return true
                    }
                    if (fresh.isNotEmpty()) {
                        got = true
                        // Each piece carries the whole text so far, tidied again, rather than only
                        // the new part.
                        val whole = Talk.tidy(Sse.tidy(sse.text()))
                        say(w) { w.piece(whole) }
                    }
                    if (sse.done) break
                }
            }
            // A cancel that lands after the stream ends still suppresses done.
            if (dropped) return true

            val reply = Talk.tidy(Sse.tidy(sse.text()))
            if (reply.isBlank()) {
                say(w) { w.failed("옮기지 못했습니다") }
            } else {
                say(w) { w.done(reply) }
            }
            return true
        } catch (e: Exception) {
            // Checked first, because a cancel that breaks the read must neither report an error
            // nor try another road.
            if (dropped) return true                 // 취소됐으면 뒷길을 돌지 않는다
            // 이미 일부를 넘겼으면 다른 길로 잇지 않고 여기서 끝낸다
            if (got) { say(w) { w.failed("중간에 끊겼습니다") }; return true }
            // 마지막 길이 아니면 그 자리에서 끝내지 말고 다음 길로 넘어간다
            if (quick) return false
            say(w) { w.failed(why(e)) }
            return true
        } finally {
            try {
                con?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /** 화면 일은 메인 스레드에서 — 취소된 뒤에는 하지 않는다 */
    private fun say(w: Watcher, run: () -> Unit) =
        mine.get().let { n -> ui.post { if (n == runs) run() } }

    // ── 요청과 원인 ──────────────────────────────────────────────

    internal fun body(text: String, from: Talk.Tongue, to: Talk.Tongue) =
        JSONObject()
            .put("model", conf.model)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", Talk.orders(from, to)))
                .put(JSONObject().put("role", "user").put("content", text)))
            .put("stream", true)
            .put("max_tokens", 220)
            .put("temperature", 0.1)

    /** 사용자가 읽을 한국어 원인 — 영어 스택트레이스를 보이지 않는다 */
    internal fun why(e: Exception) = when (e) {
        is UnknownHostException -> "모델 주소를 찾지 못했습니다"
        is SocketTimeoutException -> "모델이 제때 답하지 않습니다"
        else -> "옮기지 못했습니다"
    }
}
