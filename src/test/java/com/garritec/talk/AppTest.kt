/*
 * Drives MainActivity under Robolectric through Run's key, speech and QR helpers and checks the
 * settled screen. It covers QR setup kept in Vault, turns against the chat stub or an in-process
 * HttpServer, speaking, tongue stepping, back, key learning, and falling back to the away address.
 */
package com.garritec.talk

import android.os.Looper
import android.view.View
import com.garritec.ask.Setup
import com.garritec.ask.Stub
import com.garritec.ask.Vault
import com.garritec.kit.Hud
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * Each line is fed in, then the main looper runs quietly until the screen stays unchanged for
     * ten polls, so the returned screen is the settled one.
     */
    private fun type(a: MainActivity, vararg lines: String): String {
        for (w in lines) {
            Run.line(a, w)
            Run.settle(a, "", quiet = true)
        }
        return Run.screen(a)
    }

    private fun setUp(url: String, key: String = "") =
        Vault(RuntimeEnvironment.getApplication()).save(Setup.Conf(url, "m", key))

    @Test fun startsOnTheSetupScreenWithTheIndicator() {
        val a = Run.start().get()
        assertTrue(Run.screen(a).startsWith("head: ◆ 라이브 통역\n"))
        assertEquals(View.GONE, a.window.decorView.findViewWithTag<View>("hud").visibility)
    }

    @Test fun aSetupQrIsReadSavedAndKept() {
        var a = Run.start().get()
        assertTrue(type(a, "qr hello").endsWith("foot: Glim 설정 QR이 아닙니다"))
        assertTrue(type(a, "qr GLIM1 url=http://127.0.0.1:9 model=m").startsWith("head: ◆ 한국어 ↔ English\n"))
        a = Run.start().get()
        assertTrue(Run.screen(a).startsWith("head: ◆ 한국어 ↔ English\n"))
        assertEquals(Setup.Conf("http://127.0.0.1:9", "m"), Vault(a).load())
    }

    @Test fun theirWordsAreTranslatedIntoMine() = Stub().use { s ->
        setUp(s.url)
        val a = Run.start().get()
        assertTrue(type(a, "tap", "hello there").contains("body: ◀ [한국어] hello there\n"))
        // A blank line makes the recognizer report a speech timeout, and the foot shows its
        // reason.
        assertTrue(type(a, "tap", "").endsWith("foot: 아무 말도 못 들었습니다"))
    }

    @Test fun aCancelledTurnStaysQuietWhenTheSameTurnGoesAgain() {
        // The asked queue lets the test wait until each request reaches the server, and the gate
        // holds the "old" reply until after "new" has been asked.
        val asked = LinkedBlockingQueue<String>()
        val gate = CountDownLatch(1)
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.executor = Executors.newCachedThreadPool()
        s.createContext("/") { x ->
            val said = JSONObject(x.requestBody.readBytes().decodeToString())
                .getJSONArray("messages").getJSONObject(1).getString("content")
            asked.put(said)
            if (said == "old") gate.await()
            x.sendResponseHeaders(200, 0)
            val chunk = "data: {\"choices\":[{\"delta\":{\"content\":\"$said\"}}]}\n\ndata: [DONE]\n\n"
            x.responseBody.use { it.write(chunk.toByteArray()) }
        }
        s.start()
        val heard = mutableListOf<String>()
        val w = object : Turn.Watcher {
            override fun piece(whole: String) { heard += whole }
            override fun done(whole: String) { heard += "done $whole" }
            override fun failed(reason: String) { heard += reason }
        }
        val t = Turn(Setup.Conf("http://127.0.0.1:${s.address.port}", "m"))
        t.go("old", Talk.tongue("en"), Talk.tongue("ko"), w)
        asked.take()
        // Cancel comes between two go calls on the same Turn, so the late "old" reply must reach
        // no watcher call.
        t.cancel()
        t.go("new", Talk.tongue("en"), Talk.tongue("ko"), w)
        asked.take()
        gate.countDown()
        // Hud.Work.busy is polled until both requests end, and then the main looper is drained so
        // that anything posted to it runs before the assertion.
        while (Hud.Work.busy) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        s.stop(0)
        assertEquals(listOf("new", "done new"), heard)
    }

    @Test fun myWordsAreSpokenInTheirs() = Stub().use { s ->
        setUp(s.url)
        val a = Run.start().get()
        type(a, "hold", "안녕하세요")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("[English] 안녕하세요", tts.lastSpokenText)
        assertEquals("en-US", tts.currentLanguage.toLanguageTag())
    }

    @Test fun nextStepsTheirTongueSkippingMineAndKeepsIt() {
        setUp("http://127.0.0.1:9")
        val a = Run.start().get()
        assertTrue(type(a, "next").startsWith("head: ◆ 한국어 ↔ 日本語\n"))
        // The value is written with commit, not apply, so the fresh start surely reads "ru".
        // Stepping from "ru" must land on English, which skips mine, ko, even though
        // nextTongue("ru") is "ko".
        a.getSharedPreferences("glim-talk", 0).edit().putString("theirs", "ru").commit()
        assertTrue(type(Run.start().get(), "next").startsWith("head: ◆ 한국어 ↔ English\n"))
    }

    @Test fun backStopsThenClearsThenLeaves() = Stub().use { s ->
        setUp(s.url)
        val a = Run.start().get()
        // Back first stops listening, then clears the talk back to the tap hint, and then finishes
        // the activity.
        assertTrue(type(a, "tap", "back").startsWith("head: ◆ 한국어 ↔ English\n"))
        type(a, "tap", "hi")
        assertTrue(type(a, "back").contains("body: 탭하면"))
        type(a, "back")
        assertTrue(a.isFinishing)
    }

    @Test fun keyLearningShowsKeysUntilBack() {
        val a = Run.start().get()
        // Run.key sends 42 as a raw key code, and the body lists it along with 23, the
        // KeyEvent.KEYCODE_DPAD_CENTER pressed for hold, each with a count of one.
        assertTrue(type(a, "hold", "42").contains("body: 42 × 1\n      23 × 1\n"))
        assertTrue(type(a, "4").startsWith("head: ◆ 라이브 통역\n"))
    }

    @Test fun aWrongKeyEndsInAReason() = Stub("k").use { s ->
        setUp(s.url, "wrong")
        // The stub started with key k refuses "wrong", and the turn's foot shows the status 401.
        assertTrue(type(Run.start().get(), "tap", "hi").endsWith("foot: 모델 서버가 거절했습니다 (401)"))
    }

    @Test fun turnFallsBackToAwayWithItsHeaders() = Stub().use { s ->
        val closed = java.net.ServerSocket(0).use { it.localPort }
        val c = Setup.Conf("http://127.0.0.1:$closed", "m", away = s.url, cfId = "id7", cfSecret = "sec")
        Vault(RuntimeEnvironment.getApplication()).save(c)
        assertTrue(type(Run.start().get(), "tap", "hi").contains("body: ◀ [한국어] hi\n"))
        assertTrue(s.log().contains("cf-access-client-id=id7"))
    }

    @Test fun talkRules() {
        assertEquals("ko", Talk.tongue("xx").code)
        assertEquals("English", Talk.tongue("en").name)
        assertEquals("ko", Talk.nextTongue("ru"))
        assertEquals(listOf("▶ hi", "◀ there"),
            Talk.view(listOf(Talk.Said(Talk.Who.ME, "hi"), Talk.Said(Talk.Who.THEM, "x", "there"))))
        assertEquals("한국어 ↔ English · 탭: 상대 말 듣기 · 길게: 내가 말하기", Talk.foot("ko", "en", false, Talk.Who.ME))
    }
}
