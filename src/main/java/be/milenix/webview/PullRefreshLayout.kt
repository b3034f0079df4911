package be.milenix.webview

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * Wraps the web view and turns a downward drag from the top of the page into a refresh. The
 * drag is taken from the child only when canRefresh() allows it and checkTouch answered true for
 * the point where the finger went down; the answer may arrive after the touch has started.
 */
class PullRefreshLayout(context: Context) : FrameLayout(context) {
    var canRefresh: () -> Boolean = { false }
    var checkTouch: (x: Int, y: Int, callback: (Boolean) -> Unit) -> Unit = { _, _, callback -> callback(false) }
    var onPull: (Float) -> Unit = {}
    var onRefresh: () -> Unit = {}

    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private val threshold get() = 96 * resources.displayMetrics.density
    private var startY = 0f
    private var touch = 0
    private var allowed = false
    private var pulling = false
    private var distance = 0f

    override fun onInterceptTouchEvent(event: MotionEvent) = track(event)

    private fun track(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startY = event.y
                pulling = false
                allowed = false
                val current = ++touch
                if (canRefresh()) checkTouch(event.x.toInt(), event.y.toInt()) { if (current == touch) allowed = it }
            }
            MotionEvent.ACTION_MOVE -> if (!pulling && allowed && event.y - startY > slop && canRefresh()) {
                pulling = true
                startY = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> allowed = false
        }
        return pulling
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Reached when the child did not take the touch: follow it here from the touch-down on.
        if (!pulling) return track(event) || event.actionMasked == MotionEvent.ACTION_DOWN
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                distance = (event.y - startY).coerceAtLeast(0f)
                onPull((distance / threshold).coerceAtMost(1f))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val refresh = event.actionMasked == MotionEvent.ACTION_UP && distance >= threshold
                pulling = false
                allowed = false
                distance = 0f
                onPull(0f)
                if (refresh) onRefresh()
            }
        }
        return true
    }
}
