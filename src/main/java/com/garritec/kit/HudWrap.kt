/*
 * Adds a small amber square to the top end of an activity's content and shows it only while
 * Hud.Work is busy, through a listener in Hud.seen that Work.begin and end call from any thread.
 */
package com.garritec.kit

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

/** Puts a small working indicator on an activity's screen: shown while Hud.Work is under way. */
object HudWrap {
    fun attach(a: Activity) {
        val dot = View(a).apply {
            tag = "hud"
            setBackgroundColor(Color.rgb(0xFF, 0xC0, 0x40))
            visibility = View.GONE
        }
        val size = (12 * a.resources.displayMetrics.density).toInt()
        a.findViewById<FrameLayout>(android.R.id.content)
            .addView(dot, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END))
        val ui = Handler(Looper.getMainLooper())
        lateinit var paint: () -> Unit
        // Declared first so that the lambda can name itself and drop out of Hud.seen once the
        // activity is destroyed.
        paint = {
            ui.post {
                if (a.isDestroyed) Hud.seen.remove(paint)
                else dot.visibility = if (Hud.Work.busy) View.VISIBLE else View.GONE
            }
        }
        Hud.seen.add(paint)
        paint()
    }
}
