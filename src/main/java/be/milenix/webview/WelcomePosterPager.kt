/*
 * Shows three welcome posters as horizontally swipeable pages, drawing the current page and its
 * neighbour shifted by one shared pixel offset. A horizontal drag moves that offset. On release,
 * distance or fling speed decides whether move advances, and settle animates the offset to zero or
 * one view width before commit updates the page, its spoken description and onPageChanged. Going
 * forward from the last poster calls onFinished instead, and all later input is then ignored.
 * While an animation runs, touch and move calls are dropped, and accessibility scroll actions take
 * the same move path.
 */
package be.milenix.webview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.abs

class WelcomePosterPager(
    context: Context,
    initialPage: Int,
    private val onPageChanged: (Int) -> Unit,
    private val onFinished: () -> Unit,
    private val onSkipped: () -> Unit = onFinished,
) : View(context) {
    /**
     * Holds one decoded poster and the height of its visible content, so blank rows at the bottom
     * are neither drawn nor counted when scaling.
     */
    private class Poster(private val bitmap: Bitmap) {
        val width = bitmap.width
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        val height: Int
        private val sourceBounds: Rect

        init {
            // Crop the blank area below the last row that has visible ink, keeping a small margin.
            val row = IntArray(width)
            // This is the fallback when no row qualifies: one row plus the margin, where the
            // margin is the larger of 8 px and 0.8% of the width (9 px for a 1200 px wide bitmap).
            var detectedHeight = 1 + 8.coerceAtLeast((width * 0.008f).toInt())
            for (y in bitmap.height - 1 downTo 1) {
                bitmap.getPixels(row, 0, width, 0, y, width, 1)
                var ink = 0
                for (pixel in row) {
                    // A row counts as ink once 4 pixels are non-transparent and not near-white,
                    // meaning at least one channel is below 245. The inner loop stops as soon as
                    // that count is reached.
                    if (Color.alpha(pixel) > 0 &&
                        (Color.red(pixel) < 245 || Color.green(pixel) < 245 || Color.blue(pixel) < 245)
                    ) ink++
                    if (ink >= 4) break
                }
                if (ink >= 4) {
                    // The member call binds before the additions, so this is y + 1 + margin. For a
                    // last ink row of 1500 and a width of 1200 px, the height is 1510.
                    detectedHeight = y + 1 + 8
                        .coerceAtLeast((width * 0.008f).toInt())
                    break
                }
            }
            // The height is capped at the bitmap height so sourceBounds never reaches past the
            // bitmap.
            height = detectedHeight.coerceAtMost(bitmap.height)
            sourceBounds = Rect(0, 0, width, height)
        }

        /**
         * Fills the slot white and fits the cropped poster by the smaller scale ratio, centred. A
         * 1200x1510 poster in a 1080x1920 view scales by 0.9 to 1080x1359, leaving 280.5 px above
         * it.
         */
        fun draw(canvas: Canvas, viewWidth: Int, viewHeight: Int) {
            canvas.drawColor(Color.WHITE)
            val scale = minOf(viewWidth.toFloat() / width, viewHeight.toFloat() / height)
            val targetWidth = width * scale
            val targetHeight = height * scale
            val target = RectF(
                (viewWidth - targetWidth) / 2f,
                (viewHeight - targetHeight) / 2f,
                (viewWidth + targetWidth) / 2f,
                (viewHeight + targetHeight) / 2f,
            )
            canvas.drawBitmap(bitmap, sourceBounds, target, paint)
        }
    }

    private val posters = listOf(R.drawable.welcome_01, R.drawable.welcome_02, R.drawable.welcome_04)
        .map { Poster(BitmapFactory.decodeResource(resources, it)) }
    /**
     * Clamped so an out-of-range initialPage still indexes a poster.
     */
    private var page = initialPage.coerceIn(0, posters.lastIndex)
    /**
     * Horizontal displacement of the current page in pixels. A negative value slides toward the
     * next page and a positive value toward the previous one; commit resets it to 0.
     */
    private var offset = 0f
    /**
     * Non-null while a page animation runs; touch and move calls are ignored until it ends.
     */
    private var pageAnimator: ValueAnimator? = null
    private var velocity: VelocityTracker? = null
    private var pointer = MotionEvent.INVALID_POINTER_ID
    private var startX = 0f
    private var startY = 0f
    private var horizontal = false
    private var vertical = false
    private var finished = false
    private val config = ViewConfiguration.get(context)
    private val slop = config.scaledTouchSlop

    init {
        require(posters.all { it.width > 0 && it.height > 0 })
        // Forcing left-to-right keeps a leftward drag meaning forward in every locale.
        layoutDirection = LAYOUT_DIRECTION_LTR
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        updateDescription()
    }

    fun nextPage() = move(1)

    private fun updateDescription() {
        // Labels are indexed by page, so this array needs one entry per poster.
        val label = arrayOf(
            "Vos démarches, plus claires, plus simples.",
            "Posez vos questions à MileNix IA.",
            "إجراءاتك، أكثر وضوحاً، أكثر بساطة.",
        )[page]
        contentDescription = "MileNix ${page + 1}/${posters.size}. $label"
    }

    override fun onDraw(canvas: Canvas) {
        if (width == 0 || height == 0) return
        // On the last page a leftward drag has no next poster, so the current one stays in place.
        val current = if (page == posters.lastIndex && offset < 0f) 0f else offset
        drawPoster(canvas, page, current)
        if (offset < 0f && page < posters.lastIndex) {
            drawPoster(canvas, page + 1, offset + width)
        }
        if (offset > 0f && page > 0) {
            drawPoster(canvas, page - 1, offset - width)
        }
    }

    private fun drawPoster(canvas: Canvas, index: Int, x: Float) {
        canvas.save()
        canvas.translate(x, 0f)
        // The clip is needed because Poster.draw fills with drawColor, which would otherwise paint
        // over the neighbouring poster.
        canvas.clipRect(0, 0, width, height)
        posters[index].draw(canvas, width, height)
        canvas.restore()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event is consumed, even while finished or animating.
        if (finished || pageAnimator != null) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                pointer = event.getPointerId(0)
                startX = event.x
                startY = event.y
                horizontal = false
                vertical = false
                velocity?.recycle()
                velocity = VelocityTracker.obtain().also { it.addMovement(event) }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val index = event.findPointerIndex(pointer)
                if (index < 0) return true
                velocity?.addMovement(event)
                val dx = event.getX(index) - startX
                val dy = event.getY(index) - startY
                // The axis locks once, on the first move past the touch slop, to whichever of dx
                // and dy is larger. A vertical lock leaves the offset untouched for the rest of
                // the gesture.
                if (!horizontal && !vertical && (abs(dx) > slop || abs(dy) > slop)) {
                    horizontal = abs(dx) > abs(dy)
                    vertical = !horizontal
                    if (horizontal) parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (horizontal) {
                    // A rightward drag on the first page stays at 0. Otherwise the offset follows
                    // the finger, clamped to one view width in either direction.
                    offset = if (page == 0 && dx > 0f) 0f else dx.coerceIn(-width.toFloat(), width.toFloat())
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Only lifting the tracked finger ends the gesture, and the view snaps back to the
                // current page.
                if (event.getPointerId(event.actionIndex) == pointer) {
                    releaseTouch()
                    settle(0)
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                releaseTouch()
                settle(0)
                return true
            }
            MotionEvent.ACTION_UP -> {
                velocity?.addMovement(event)
                velocity?.computeCurrentVelocity(1000, config.scaledMaximumFlingVelocity.toFloat())
                // Velocity in pixels per second, capped at the system maximum fling velocity.
                val speed = velocity?.getXVelocity(pointer) ?: 0f
                val current = offset
                // Advances when the drag covers at least 18% of the width (194.4 px on a 1080 px
                // view). It also advances when the drag passed the slop and a fling of at least
                // the system minimum points the same way as the offset.
                val advance = horizontal && (
                    abs(current) >= width * 0.18f ||
                        (abs(current) > slop && abs(speed) >= config.scaledMinimumFlingVelocity && speed * current > 0f)
                    )
                releaseTouch()
                // A negative offset means the drag went left, which is forward.
                if (advance) move(if (current < 0f) 1 else -1) else settle(0)
                return true
            }
        }
        return true
    }

    private fun releaseTouch() {
        velocity?.recycle()
        velocity = null
        pointer = MotionEvent.INVALID_POINTER_ID
        horizontal = false
        vertical = false
        // Lets the parent intercept touches again after a horizontal gesture.
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    private fun move(direction: Int) {
        if (finished || pageAnimator != null) return
        // Forward from the last poster finishes without animating. The finished flag then blocks
        // all later touch and move calls.
        if (direction > 0 && page == posters.lastIndex) {
            finished = true
            offset = 0f
            onFinished()
            return
        }
        val target = page + direction
        // Backward from the first poster just snaps the offset back to 0.
        if (target !in posters.indices) {
            settle(0)
            return
        }
        settle(direction)
    }

    private fun settle(direction: Int) {
        // Forward ends at minus one width, with the current poster slid fully off to the left;
        // direction 0 ends at 0.
        val end = -direction * width.toFloat()
        // When the offset is already at its end, no animator is started and the page is committed
        // at once.
        if (offset == end) {
            commit(direction)
            return
        }
        ValueAnimator.ofFloat(offset, end).apply {
            pageAnimator = this
            duration = 180
            addUpdateListener {
                offset = it.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                // onAnimationEnd also runs after a cancel, so this flag keeps a cancelled
                // animation from committing a page change.
                private var cancelled = false
                override fun onAnimationCancel(animation: Animator) { cancelled = true }
                override fun onAnimationEnd(animation: Animator) {
                    pageAnimator = null
                    if (!cancelled) commit(direction)
                }
            })
            start()
        }
    }

    private fun commit(direction: Int) {
        if (direction != 0) {
            page += direction
            updateDescription()
            onPageChanged(page)
        }
        offset = 0f
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Cancelling here leaves the page unchanged. The offset is reset because it was measured
        // against the old width.
        pageAnimator?.cancel()
        pageAnimator = null
        releaseTouch()
        offset = 0f
    }

    override fun onDetachedFromWindow() {
        pageAnimator?.cancel()
        pageAnimator = null
        releaseTouch()
        super.onDetachedFromWindow()
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = "android.widget.HorizontalScrollView"
        info.isScrollable = true
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
        // Forward is always offered, since on the last poster it finishes the pager. Backward is
        // offered only when a previous poster exists.
        if (page > 0) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
    }

    /**
     * Both scroll actions report as handled even when move ignores them during an animation or
     * after finishing.
     */
    override fun performAccessibilityAction(action: Int, arguments: Bundle?) = when {
        action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> {
            move(1)
            true
        }
        action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && page > 0 -> {
            move(-1)
            true
        }
        else -> super.performAccessibilityAction(action, arguments)
    }
}
