/*
 * Runs a two-way live interpreter screen that is driven by a few hardware keys. On start it loads
 * a saved Conf from Vault; if there is none, it starts a QR Scan, and a successful scan saves the
 * result and moves to IDLE. A short press of a TAP key listens to the other party and a long press
 * listens to the user. Each finished utterance is logged and passed to a Turn, whose output is
 * merged into the log through Talk.turn. The stage field decides how each key acts, and draw()
 * repaints the three text views from the shared state after every change.
 */
package com.garritec.talk

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.garritec.ask.Scan
import com.garritec.ask.Setup
import com.garritec.ask.Vault
import com.garritec.kit.HudWrap
import java.util.Locale

/**
 * 라이브 통역.
 *
 *   탭          → 상대 말 듣기
 *   길게 누름    → 내 말 하기
 *   다음 키      → 상대 언어 바꾸기
 *   뒤로 키      → 멈춤 / 지우기 / 나가기
 *
 * 설정이 없으면 설정 QR 을 읽어 저장한다. 내 말을 옮긴 글은 소리로도 내보낸다.
 */

class MainActivity : AppCompatActivity() {

    private lateinit var vault: Vault
    /**
     * When this is null, setup is still needed, and onHeard falls back to NEED_SETUP rather than
     * translating.
     */
    private var conf: Setup.Conf? = null
    private var scan: Scan? = null
    private var hear: Hear? = null
    private var turn: Turn? = null

    /**
     * The stage decides what tap, hold, swap and back do, and which screen draw shows.
     */
    private var stage = Stage.NEED_SETUP
    private var log: List<Talk.Said> = emptyList()
    /**
     * These are language codes resolved through Talk.tongue, and onCreate overwrites both from
     * preferences.
     */
    private var mine = "ko"
    private var theirs = "en"
    /**
     * Holds the side currently being heard. It is also kept across a mic permission request so
     * that onRequestPermissionsResult restarts the same side.
     */
    private var who = Talk.Who.THEM
    /**
     * Holds the live text while hearing, and it is cleared whenever listening stops.
     */
    private var partial = ""
    /**
     * A non-empty note replaces the normal footer text and lights the header.
     */
    private var note = ""

    // 최근 받은 키 이름과 횟수. 입력 배우기 화면에 보여 준다.
    private val learn = LinkedHashMap<String, Int>()
    private var learning = false

    // 누른 시간으로 가린다. 짧으면 상대 말 듣기, 길면 내 말 하기.
    private val LONG_MS = 550L
    /**
     * holdRun sets this once 550 ms pass, so that onKeyUp can tell the press was long and skip
     * tap.
     */
    private var held = false

    private val ui = Handler(Looper.getMainLooper())

    private enum class Stage { NEED_SETUP, IDLE, HEARING, TURNING }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.talk)
        HudWrap.attach(this)
        vHead = findViewById(R.id.head)
        vBody = findViewById(R.id.body)
        vFoot = findViewById(R.id.foot)

        vault = Vault(this)
        conf = vault.load()           // 저장해 둔 설정 — 있으면 곧바로 동작
        hear = Hear(this)

        val prefs = getSharedPreferences("glim-talk", MODE_PRIVATE)
        // A stored null becomes an empty string, not the default.
        mine = prefs.getString("mine", "ko") ?: ""
        theirs = prefs.getString("theirs", "en") ?: ""

        // ttsReady turns true only when the engine reports SUCCESS, and until then speak does
        // nothing.
        tts = TextToSpeech(this) { s -> if (s == TextToSpeech.SUCCESS) ttsReady = true }

        stage = if (conf == null) Stage.NEED_SETUP else Stage.IDLE
        if (conf == null) startScan()
        draw()
    }

    override fun onDestroy() {
        scan?.stop()
        hear?.stop()
        turn?.cancel()
        try { tts?.stop(); tts?.shutdown() } catch (e: Exception) { }
        // Drops a pending holdRun and any posted speech callbacks so that none run after destroy.
        ui.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun startScan() {
        val v = Scan(this, this)
        // The Conf is saved before the stage changes, so the next launch goes straight to IDLE.
        v.start({ c ->
            vault.save(c)
            conf = c
            note = ""
            stage = Stage.IDLE
            draw()
        }, { why ->
            note = why
            draw()
        })
        scan = v
    }

    private lateinit var vHead: TextView
    private lateinit var vBody: TextView
    private lateinit var vFoot: TextView

    private fun remember() {
        getSharedPreferences("glim-talk", MODE_PRIVATE).edit()
            .putString("mine", mine).putString("theirs", theirs).apply()
    }

    // ── 펜 버튼 ───────────────────────────────────────────────
    // 눌린 시간을 직접 재서 탭과 길게 누름을 가린다.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val name = KeyEvent.keyCodeToString(keyCode)
        // Every key is counted for the learning screen, including keys handled below.
        note(name)

        // 뜻을 배우는 동안은 동작 없이 누른 키만 쌓는다.
        if (learning) {
            // In learning mode only Back leaves it, and every key is consumed.
            if (keyCode == KeyEvent.KEYCODE_BACK) learning = false
            draw(); return true
        }

        return when (Keys.meaning(keyCode)) {
            Keys.Act.TAP -> {
                // Only the first down event arms the timer. Without this check each auto-repeat
                // would remove and repost holdRun, restarting the 550 ms wait each time.
                if ((event?.repeatCount ?: 0) == 0) {
                    held = false
                    ui.removeCallbacks(holdRun)
                    ui.postDelayed(holdRun, LONG_MS)
                }
                true
            }
            Keys.Act.NEXT -> { swap(); true }
            Keys.Act.BACK -> { back(); true }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Because held is set before hold(), the later key release does not also trigger a tap.
     */
    private val holdRun = Runnable { held = true; hold() }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Releasing a TAP key cancels the timer. A tap counts only if the hold never fired and
        // learning is off.
        if (keyCode in Keys.TAP) {
            ui.removeCallbacks(holdRun)
            if (!held && !learning) tap()
            held = false
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    private fun note(what: String) {
        learn[what] = (learn[what] ?: 0) + 1
        // LinkedHashMap keeps the order of first insertion, and incrementing an existing key does
        // not move it. So when a 21st distinct name arrives, the name first seen earliest is
        // dropped.
        while (learn.size > 20) learn.remove(learn.keys.first())
    }

    // ── 동작 ──────────────────────────────────────────────────
    private fun tap() {   // 일반 탭: 상대 말을 듣는다
        when (stage) {
            Stage.IDLE -> listen(Talk.Who.THEM)
            // A short press while hearing stops listening, and nothing is translated.
            Stage.HEARING -> { hear?.stop(); stage = Stage.IDLE; partial = ""; draw() }
            else -> { }
        }
    }

    private fun hold() {  // 길게 눌림: 내 말을 한다
        when (stage) {
            Stage.IDLE -> listen(Talk.Who.ME)
            Stage.HEARING -> { hear?.stop(); stage = Stage.IDLE; partial = ""; draw() }
            // A long press before setup opens the learning screen.
            Stage.NEED_SETUP -> { learning = true; draw() }
            else -> { }
        }
    }

    private fun swap() {  // 상대 언어를 바꾼다
        if (stage != Stage.IDLE) return
        theirs = Talk.nextTongue(theirs)
        // Steps past the user's own language so that both sides never match.
        if (theirs == mine) theirs = Talk.nextTongue(theirs)
        remember()
        draw()
    }

    private fun back() {  // 뒤로: 멈춤 → 지우기 → 나가기
        when {
            stage == Stage.HEARING -> { hear?.stop(); stage = Stage.IDLE; partial = ""; draw() }
            // When not hearing, Back first clears a non-empty log, and only a later press exits.
            log.isNotEmpty() -> { log = emptyList(); note = ""; draw() }
            else -> finish()
        }
    }

    // ── 듣기 ──────────────────────────────────────────────────

    private var ttsReady = false
    private var tts: TextToSpeech? = null

    private fun micOk(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED

    private fun listen(side: Talk.Who) {
        val h = hear ?: return
        // Without a recognizer, only a message is shown and the stage stays as it was.
        if (!h.available) {
            note = "이 안경에는 받아 적기가 없습니다"
            draw(); return
        }
        if (!micOk()) {
            // 허락을 받으면 같은 쪽으로 다시 듣는다.
            who = side
            // Failures of the request are swallowed, and the stage is left unchanged.
            try { ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), ASK_MIC) }
            catch (e: Exception) { }
            return
        }
        who = side
        partial = ""
        note = ""
        stage = Stage.HEARING
        draw()

        // The user is heard in mine and the other party in theirs.
        val tongue = Talk.tongue(if (side == Talk.Who.ME) mine else theirs)
        h.start(tongue.speech, object : Hear.Ears {
            // The callbacks are posted through ui so that state and views change on the main
            // looper.
            override fun hearing(said: String) { ui.post { partial = said; draw() } }
            override fun heard(said: String) { ui.post { onHeard(said, side) } }
            override fun failed(reason: String) { ui.post {
                note = reason; stage = Stage.IDLE; partial = ""; draw()
            }}
        })
    }

    override fun onRequestPermissionsResult(req: Int, perms: Array<out String>, res: IntArray) {
        super.onRequestPermissionsResult(req, perms, res)
        // Listening restarts only when the first result is granted. A denial leaves the screen as
        // it was.
        if (req == ASK_MIC && res.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            listen(who)
    }

    private fun onHeard(text: String, side: Talk.Who) {
        partial = ""
        val said = text.trim()
        // Input that is blank after trimming returns to IDLE with a message, and nothing is
        // logged.
        if (said.isEmpty()) { stage = Stage.IDLE; note = "아무 말도 못 들었습니다"; draw(); return }

        val c = conf
        if (c == null) { stage = Stage.NEED_SETUP; draw(); return }

        // The entry is logged with an empty translation right away, so the original text shows
        // while Turn runs.
        log = Talk.put(log, Talk.Said(side, said, "", System.currentTimeMillis()))
        stage = Stage.TURNING
        draw()

        val fromTongue = Talk.tongue(if (side == Talk.Who.ME) mine else theirs)
        // The target is the opposite side's language. For example, with mine "ko" and theirs "en",
        // the user's own speech goes from ko to en.
        val toTongue = Talk.tongue(if (side == Talk.Who.ME) theirs else mine)

        // Any earlier Turn is cancelled so that only the latest one writes into the log.
        turn?.cancel()
        val t = Turn(c)
        turn = t
        t.go(said, fromTongue, toTongue, object : Turn.Watcher {
            override fun piece(whole: String) { log = Talk.turn(log, whole); draw() }
            override fun done(whole: String) {
                log = Talk.turn(log, whole)
                stage = Stage.IDLE
                // Only the user's own translated words are spoken aloud, in the target language.
                if (side == Talk.Who.ME) speak(whole, toTongue)  // 내 말만 들려 준다
                draw()
            }
            override fun failed(reason: String) { note = reason; stage = Stage.IDLE; draw() }
        })
    }

    // 내가 한 말을 옮긴 글을 소리로 들려 준다.
    private fun speak(whole: String, tongue: Talk.Tongue) {
        if (!ttsReady) return
        try {
            tts?.language = Locale.forLanguageTag(tongue.speech)
            // QUEUE_FLUSH drops anything still queued or being spoken before speaking the new
            // text.
            tts?.speak(whole, TextToSpeech.QUEUE_FLUSH, null, "glim-talk")
        } catch (e: Exception) { }
    }

    // ── 화면 ─────────────────────────────────────────────────
    private fun draw() {
        // The header is bright while learning, while hearing or while a note is showing, and dim
        // otherwise.
        val active = learning || stage == Stage.HEARING || note.isNotEmpty()
        vHead.setTextColor(ContextCompat.getColor(this, if (active) R.color.lens_hot else R.color.lens_dim))

        if (learning) {
            vHead.text = "▲ 입력 배우기"
            vBody.text = if (learn.isEmpty()) "아직 받은 입력이 없습니다."
            else learn.entries.reversed().take(Talk.LINES).joinToString("\n") { "${it.key} × ${it.value}" }
            vFoot.text = "뒤로 가기로 나감"
            return
        }

        when (stage) {
            Stage.NEED_SETUP -> {
                vHead.text = "◆ 라이브 통역"
                vBody.text = "설정 QR 을 보여 주세요.\n보고 묻기와 같은 QR 입니다.\n이미 넣었다면 그걸 한 번 더 보여 주면 됩니다."
                vFoot.text = if (note.isEmpty()) "휴대폰으로 qr-setup.example/setup 에서 만듭니다" else note
            }
            Stage.IDLE, Stage.TURNING -> {
                vHead.text = "◆ ${Talk.tongue(mine).name} ↔ ${Talk.tongue(theirs).name}"
                vBody.text = if (log.isEmpty())
                    "탭하면 상대 말을 듣습니다.\n두 번 톡 하면 내가 말합니다.\n쓸기로 상대 말을 바꿉니다."
                else Talk.view(log).joinToString("\n")
                vFoot.text = when {
                    note.isNotEmpty() -> note
                    stage == Stage.TURNING -> "옮기는 중…"
                    else -> Talk.foot(mine, theirs, false, who)
                }
            }
            Stage.HEARING -> {
                val tongue = Talk.tongue(if (who == Talk.Who.ME) mine else theirs)
                vHead.text = "▲ ${tongue.name} 듣는 중"
                vBody.text = if (partial.isBlank())
                    (if (who == Talk.Who.ME) "말씀하세요. 옮겨서 소리로 내보냅니다." else "상대가 말하기를 기다립니다.")
                else Talk.wrap(partial).takeLast(Talk.LINES).joinToString("\n")
                vFoot.text = "탭: 멈춤"
            }
        }
    }

    /**
     * This request code ties the mic permission result back to listen.
     */
    private companion object { const val ASK_MIC = 101 }

}
