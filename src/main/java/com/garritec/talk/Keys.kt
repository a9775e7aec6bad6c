package com.garritec.talk

import android.view.KeyEvent

/**
 * what a key means, before it means anything in particular:
 * key codes mapped to a tap, a step forward or a step back.
 */
object Keys {
    enum class Act { TAP, NEXT, BACK, HOLD }

    val TAP = setOf(
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER,
        KeyEvent.KEYCODE_BUTTON_A,
        KeyEvent.KEYCODE_SPACE,
        KeyEvent.KEYCODE_HEADSETHOOK,
    )
    val NEXT = setOf(
        KeyEvent.KEYCODE_DPAD_RIGHT,
        KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_PAGE_DOWN,
        KeyEvent.KEYCODE_VOLUME_DOWN,
        KeyEvent.KEYCODE_MEDIA_NEXT,
    )
    val BACK = setOf(
        KeyEvent.KEYCODE_DPAD_LEFT,
        KeyEvent.KEYCODE_DPAD_UP,
        KeyEvent.KEYCODE_PAGE_UP,
        KeyEvent.KEYCODE_VOLUME_UP,
        KeyEvent.KEYCODE_MEDIA_PREVIOUS,
    )

    fun meaning(code: Int): Act? = when (code) {
        in TAP  -> Act.TAP
        in NEXT -> Act.NEXT
        in BACK -> Act.BACK
        else    -> null
    }

    /** a digit key (0..9 or numpad 0..9) as its number, else null */
    fun digit(code: Int): Int? = when (code) {
        in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> code - KeyEvent.KEYCODE_0
        in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> code - KeyEvent.KEYCODE_NUMPAD_0
        else -> null
    }
}
