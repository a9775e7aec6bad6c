package com.garritec.talk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * hearing, through the platform's speech recognizer. it finds the words;
 * turning them into the other tongue is done elsewhere.
 *
 * one listener at a time: start() stops any earlier one first.
 */
class Hear(private val ctx: Context) {

    interface Ears {
        /** words, still arriving — show them, don't lose them */
        fun hearing(said: String)
        /** words, settled — this is what we heard (empty if nothing was) */
        fun heard(said: String)
        /** no recognizer, no microphone, no permission, or another error */
        fun failed(reason: String)
    }

    private var sr: SpeechRecognizer? = null

    val available: Boolean get() = SpeechRecognizer.isRecognitionAvailable(ctx)

    fun start(lang: String, ears: Ears) {
        if (!available) {
            ears.failed("이 안경에는 받아 적기가 없습니다")
            return
        }
        stop()
        val r = SpeechRecognizer.createSpeechRecognizer(ctx)
        sr = r
        r.setRecognitionListener(object : RecognitionListener {
            override fun onPartialResults(b: Bundle) {
                b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()?.let { ears.hearing(it) }
            }
            override fun onResults(b: Bundle) {
                val best = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull().orEmpty()
                ears.heard(best)
            }
            override fun onError(code: Int) {
                // nothing was said, or nothing matched: an empty hearing, not a failure
                if (code == SpeechRecognizer.ERROR_NO_MATCH ||
                    code == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                    ears.heard("")
                else if (code == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
                    ears.failed("마이크 권한이 없습니다")
                else
                    ears.failed("받아 적지 못했습니다 ($code)")
            }
            override fun onReadyForSpeech(p: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(v: Float) {}
            override fun onBufferReceived(b: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(t: Int, b: Bundle?) {}
        })
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        try { r.startListening(intent) }
        catch (e: Exception) { ears.failed("마이크를 열지 못했습니다") }
    }

    fun stop() {
        try { sr?.stopListening() } catch (_: Exception) {}
        try { sr?.destroy() } catch (_: Exception) {}
        sr = null
    }
}
