package com.garritec.talk

/**
 * what a key means, before it means anything in particular:
 * key codes mapped to a tap, a step forward or a step back.
 */
object Keys {
    enum class Act { TAP, NEXT, BACK, HOLD }

    val TAP = setOf(
        23,  // DPAD_CENTER
        66,  // ENTER
        160, // NUMPAD_ENTER
        96,  // BUTTON_A
        62,  // SPACE
        79,  // HEADSETHOOK
    )
    val NEXT = setOf(
        22,  // DPAD_RIGHT
        20,  // DPAD_DOWN
        93,  // PAGE_DOWN
        25,  // VOLUME_DOWN
        87,  // MEDIA_NEXT
    )
    val BACK = setOf(
        21,  // DPAD_LEFT
        19,  // DPAD_UP
        92,  // PAGE_UP
        24,  // VOLUME_UP
        88,  // MEDIA_PREVIOUS
    )

    fun meaning(code: Int): Act? = when (code) {
        in TAP  -> Act.TAP
        in NEXT -> Act.NEXT
        in BACK -> Act.BACK
        else    -> null
    }

    /** a digit key (0..9 or numpad 0..9) as its number, else null */
    fun digit(code: Int): Int? = when (code) {
        in 7..16     -> code - 7
        in 144..153  -> code - 144
        else         -> null
    }
}
