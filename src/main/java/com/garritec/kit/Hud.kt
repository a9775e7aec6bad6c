package com.garritec.kit

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** Hud — what the screen says of work under way, counted from any thread. */
object Hud {
    internal val seen = CopyOnWriteArrayList<() -> Unit>()

    object Work {
        private val n = AtomicInteger()
        internal val busy: Boolean get() = n.get() > 0

        fun begin() { n.incrementAndGet(); seen.forEach { it() } }
        fun end() { n.updateAndGet { maxOf(0, it - 1) }; seen.forEach { it() } }
    }
}
