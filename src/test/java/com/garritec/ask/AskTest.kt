/*
 * Tests the ask package against a Python chat stub on a loopback port. It covers a picture
 * question being answered and the setup payload round trip with its refusals. It also checks the
 * fallback from an unreachable home address to the away one with its access headers, the refusal
 * reasons, and Sse line parsing.
 */
package com.garritec.ask

import java.io.ByteArrayOutputStream
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AskTest {

    /** what a Vision.ask ends in: "done: …" or "failed: …", and the roads it tried */
    private fun ask(conf: Setup.Conf, jpeg: ByteArray = ByteArray(0)): Pair<String, List<Setup.Conf.Road>> {
        var end = ""
        val roads = ArrayList<Setup.Conf.Road>()
        Vision(conf).ask(jpeg, "What is this?", "en", object : Vision.Watcher {
            override fun piece(whole: String) {}
            override fun done(whole: String) { end = "done: $whole" }
            override fun failed(reason: String) { end = "failed: $reason" }
            override fun road(road: Setup.Conf.Road) { roads += road }
        })
        return end to roads
    }

    @Test fun visionAsksAboutAPicture() = Stub().use { s ->
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        assertEquals("done: What is this? — ${jpeg.size} bytes, 64×48 JPEG", ask(Setup.Conf(s.url, "m"), jpeg).first)
    }

    @Test fun setupPayloadReadsBack() {
        val c = Setup.Conf("http://127.0.0.1:1/v1", "m", "k", "My PC", "https://far.example", "i", "s")
        assertEquals(Setup.Result.Ok(c), Setup.parse(Setup.write(c)))
        assertEquals(Setup.Result.Bad("Glim 설정 QR이 아닙니다"), Setup.parse("hello"))
        assertEquals(Setup.Result.Bad("모델 이름(model)이 없습니다"), Setup.parse("GLIM1 url=http://h"))
    }

    @Test fun roadsFallBackToAwayWithItsHeaders() = Stub().use { s ->
        val closed = java.net.ServerSocket(0).use { it.localPort }
        val (end, roads) = ask(Setup.Conf("http://127.0.0.1:$closed", "m", away = s.url, cfId = "id7", cfSecret = "sec"))
        assertTrue(end, end.startsWith("done: What is this?"))
        // HOME is tried first and AWAY second, and each is reported through the watcher's road.
        assertEquals(listOf(Setup.Conf.Road.HOME, Setup.Conf.Road.AWAY), roads)
        // The stub's log shows that the away request carried cfId as an access header.
        assertTrue(s.log().contains("cf-access-client-id=id7"))
    }

    @Test fun refusalsAndErrorEventsEndInAReason() {
        Stub("k").use { s ->
            assertEquals("failed: 키가 거절됐습니다. 설정 QR을 다시 읽어 주세요", ask(Setup.Conf(s.url, "m", "wrong")).first)
        }
        val closed = java.net.ServerSocket(0).use { it.localPort }
        assertEquals("failed: 모델 서버가 연결을 받지 않습니다. PC에서 켜져 있는지 보세요", ask(Setup.Conf("http://127.0.0.1:$closed", "m")).first)
    }

    @Test fun sseReadsContentDoneErrorsAndJunk() {
        val sse = Sse()
        assertEquals("", sse.line(": keep-alive"))
        assertEquals("", sse.line("data: {not json"))
        // A delta whose content is null adds nothing, so this role-only event yields an empty
        // string.
        assertEquals("", sse.line("data: {\"choices\":[{\"delta\":{\"role\":\"assistant\",\"content\":null}}]}"))
        assertEquals("Hi", sse.line("data: {\"choices\":[{\"delta\":{\"content\":\"Hi\"},\"finish_reason\":null}]}"))
        assertEquals(" there", sse.line("data: {\"choices\":[{\"delta\":{\"content\":\" there\"}}]}"))
        assertFalse(sse.done); assertNull(sse.error)
        sse.line("data: [DONE]")
        assertTrue(sse.done)
        assertEquals("Hi there", sse.text())
        assertTrue(Sse().apply { line("data: {\"choices\":[{\"delta\":{},\"finish_reason\":\"stop\"}]}") }.done)
        assertEquals("boom", Sse().apply { line("data: {\"error\":{\"message\":\"boom\"}}") }.error)
        // "  abcdefgh " trims to 8 characters, which is more than 5, so take(4) gives "abcd" and
        // the ellipsis is appended to make "abcd…".
        assertEquals("abcd…", Sse.tidy("  abcdefgh ", 5))
    }
}
