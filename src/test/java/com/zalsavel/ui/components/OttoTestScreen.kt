/*
 * Builds a Robolectric activity with a Material Components theme whose content is one vertical
 * column, so component tests can place views, run the main looper and send synthetic taps. Tests
 * put views in through add, which idles the looper once so posted work runs before the test reads
 * the view. Both tap methods send a down and an up with the same timestamp and then advance the
 * looper by 50 ms.
 */
package com.zalsavel.ui.components

import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.zalsavel.android.sdk.core.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** An activity screen the component tests put components on, and the hands that use them. */
class OttoTestScreen {
    val activity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).also {
        // The theme goes on the built activity before setup() runs its creation, so it is in place
        // when views inflate.
        it.get().setTheme(R.style.Theme_MaterialComponents_Light_NoActionBar)
    }.setup().get()
    private val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    init {
        activity.setContentView(column)
    }

    fun attrs(vararg values: Pair<Int, String>): AttributeSet =
        Robolectric.buildAttributeSet().apply { values.forEach { addAttribute(it.first, it.second) } }.build()

    fun <T : View> add(view: T): T = view.also { column.addView(it); idle() }

    /**
     * With the default of 0, tasks already due run but the clock does not move.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Coordinates are relative to the view, at its centre; a view not yet laid out gets
            // the tap at 0,0.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.width / 2f, view.height / 2f, 0))
        }
        idle(50)
    }

    /** A tap at x across the view, given to the window at the view's place as a screen gives it. */
    fun tapInWindow(view: View, x: Float) {
        // The view's offset in the window plus x gives the window's x, and the y is the view's
        // vertical middle.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + x, at[1] + view.height / 2f, 0))
        }
        idle(50)
    }
}
