/*
 * Launcher: Robolectric is the Android host here. It starts the real MainActivity and reads typed
 * lines from standard input: a key (tap, hold, next, back, or a key code), "qr <payload>" shown to
 * the camera, "restart" for a new start, a blank line for silence, or any other words for the
 * microphone to hear. After each line it prints the screen (and what the speaker says) as it
 * changes. Microphone, speaker and camera are Robolectric's shadows; the QR is drawn into a real
 * camera frame for Scan to decode.
 */
package com.garritec.talk

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.hardware.Camera
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(org.robolectric.RobolectricTestRunner::class)
class Run {

    @Test
    fun run() {
        var app = start()
        var last = screen(app.get())
        println(last)
        for (line in generateSequence { readLine() }) {
            val w = line.trim()
            when {
                w == "restart" -> { app.pause().stop().destroy(); app = start() }
                else -> line(app.get(), w)
            }
            last = settle(app.get(), last)
        }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            System.exit(if (JUnitCore.runClasses(Run::class.java).wasSuccessful()) 0 else 1)
        }

        /** the devices: a granted mic and camera, a speech recognizer, a back camera */
        fun devices() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            val ears = ComponentName("com.example.ears", "com.example.ears.Ears")
            shadowOf(app.packageManager).addServiceIfNotPresent(ears)
            shadowOf(app.packageManager).addIntentFilterForService(ears, IntentFilter(RecognitionService.SERVICE_INTERFACE))
            ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        }

        fun start(): ActivityController<MainActivity> {
            devices()
            val a = Robolectric.buildActivity(MainActivity::class.java).setup()
            // the speaker comes up
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.let {
                shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
            }
            return a
        }

        /** a QR shown, a key pressed, or words heard */
        fun line(a: MainActivity, w: String) {
            if (w.startsWith("qr ")) show(a, w.removePrefix("qr ")) else if (!key(a, w)) hear(w)
        }

        /** tap, hold, next, back or a key code: pressed and released; false for other words */
        fun key(a: MainActivity, w: String): Boolean {
            val code = when (w) {
                "tap", "hold" -> KeyEvent.KEYCODE_DPAD_CENTER
                "next" -> KeyEvent.KEYCODE_DPAD_RIGHT
                "back" -> KeyEvent.KEYCODE_DPAD_LEFT
                else -> w.toIntOrNull() ?: return false
            }
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (w == "hold") 600 else 50))
            a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            return true
        }

        /** the microphone hears the words (partial, then whole), or silence for blank */
        fun hear(words: String) {
            val r = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
            if (r == null || shadowOf(r).isDestroyed) { println("(nobody is listening)"); return }
            if (words.isEmpty()) { shadowOf(r).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT); return }
            fun said(s: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(s)) }
            shadowOf(r).triggerOnPartialResults(said(words.substringBeforeLast(' ')))
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(r).triggerOnResults(said(words))
        }

        /** the QR drawn into an NV21 preview frame of the camera that Scan opened */
        fun show(a: MainActivity, payload: String) {
            val scan = MainActivity::class.java.getDeclaredField("scan").apply { isAccessible = true }.get(a)
            val cam = scan?.let { it.javaClass.getDeclaredField("cam").apply { isAccessible = true }.get(it) as Camera? }
            if (cam == null) { println("(no camera is open)"); return }
            val size = cam.parameters.previewSize
            val bits = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size.width, size.height)
            val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
            for (y in 0 until size.height) for (x in 0 until size.width)
                frame[y * size.width + x] = if (bits[x, y]) 0 else 255.toByte()
            shadowOf(cam).invokePreviewCallback(frame)
        }

        fun screen(a: MainActivity): String {
            fun text(id: Int) = a.findViewById<TextView>(id).text
            val hud = a.window.decorView.findViewWithTag<View>("hud")?.visibility == View.VISIBLE
            val spoke = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText }
            return "head: ${text(R.id.head)}" + (if (hud) "  [working]" else "") +
                "\nbody: ${text(R.id.body).toString().replace("\n", "\n      ")}\nfoot: ${text(R.id.foot)}" +
                (if (spoke != null) "\nspoken: $spoke" else "") + (if (a.isFinishing) "\n(the app has left)" else "")
        }

        /** runs the main looper until the screen stays the same for half a second, printing each change */
        fun settle(a: MainActivity, before: String, quiet: Boolean = false): String {
            var last = before
            var still = 0
            while (still < 10) {
                shadowOf(Looper.getMainLooper()).idle()
                val now = screen(a)
                if (now != last) { if (!quiet) println("--\n$now"); last = now; still = 0 } else still++
                Thread.sleep(50)
            }
            return last
        }
    }
}
