/*
 * A small button that shows the current language as a painted flag. Tapping it opens a popup
 * listing the three languages, and picking one updates the button, reports the code through
 * onSelected and closes the popup. The popup is built again on each opening and held in menu. The
 * dismiss listener clears menu, and showForPage and detachment also close the popup. While the
 * popup is open the button is fully transparent, and its alpha is restored on dismiss.
 */
package be.milenix.webview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible

/**
 * language must be "fr", "nl" or "ar", because updateLabel looks it up with first, which throws
 * for any other code.
 */
class OnboardingLanguageSelector(
    context: Context,
    private var language: String,
    private val onSelected: (String) -> Unit
) : LinearLayout(context) {
    private data class Language(
        val code: String,
        val flag: String,
        val name: String
    )

    private val languages = listOf(
        Language("fr", "🇫🇷", "Français"),
        Language("nl", "🇳🇱", "Nederlands"),
        Language("ar", "🇦🇪", "العربية")
    )

    /**
     * Converts dp to pixels and truncates. At density 0.75, dp(1) gives 0, which is why the stroke
     * width is clamped to at least 1.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private val gold = 0xFFFFCC00.toInt()
    /**
     * Starts blank and draws nothing until updateLabel in init sets its flag.
     */
    private val flag = flagView("")
    private var menu: PopupWindow? = null

    /**
     * Dark diagonal gradient with a gold border when active and a different border color
     * otherwise. The default radius is 16dp.
     */
    private fun surface(active: Boolean, radius: Int = 16) = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(
            Color.rgb(35, 35, 35),
            Color.rgb(5, 5, 5)
        )
    ).apply {
        cornerRadius = dp(radius).toFloat()
        setStroke(
            dp(1).coerceAtLeast(1),
            if (active) gold else 0xFFAD862B.toInt()
        )
    }

    private fun flagView(value: String) = object : View(context) {
        // The setter invalidates the view so a changed flag is redrawn.
        var value = value
            set(newValue) {
                field = newValue
                invalidate()
            }

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        private fun stripe(
            canvas: Canvas,
            color: Int,
            startX: Float,
            startY: Float,
            endX: Float,
            endY: Float
        ) {
            paint.color = color
            canvas.drawRect(startX, startY, endX, endY, paint)
        }

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            // Saving and restoring the canvas keeps the rounded clip from affecting drawing after
            // this view.
            val save = canvas.save()
            // The corner radius is 22% of the height, so a 28px-high flag gets corners of about
            // 6.2px.
            canvas.clipPath(Path().apply {
                addRoundRect(
                    0f,
                    0f,
                    w,
                    h,
                    h * 0.22f,
                    h * 0.22f,
                    Path.Direction.CW
                )
            })

            // Any other value matches no branch and draws nothing.
            when (value) {
                "🇫🇷" -> {
                    stripe(canvas, 0xFF002395.toInt(), 0f, 0f, w / 3, h)
                    stripe(canvas, Color.WHITE, w / 3, 0f, w * 2 / 3, h)
                    stripe(canvas, 0xFFED2939.toInt(), w * 2 / 3, 0f, w, h)
                }

                "🇳🇱" -> {
                    stripe(canvas, 0xFFAE1C28.toInt(), 0f, 0f, w, h / 3)
                    stripe(canvas, Color.WHITE, 0f, h / 3, w, h * 2 / 3)
                    stripe(canvas, 0xFF21468B.toInt(), 0f, h * 2 / 3, w, h)
                }

                "🇦🇪" -> {
                    stripe(canvas, 0xFF009739.toInt(), 0f, 0f, w, h / 3)
                    stripe(canvas, Color.WHITE, 0f, h / 3, w, h * 2 / 3)
                    stripe(canvas, 0xFF000000.toInt(), 0f, h * 2 / 3, w, h)
                    // Drawn last, this band covers the left quarter of all three horizontal
                    // stripes.
                    stripe(canvas, 0xFFEF3340.toInt(), 0f, 0f, w / 4, h)
                }
            }

            canvas.restoreToCount(save)
        }
    }.apply {
        // The flag is not announced by screen readers. The button's contentDescription names the
        // language instead.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    init {
        // Keeps the button's layout left-to-right even when the inherited direction is
        // right-to-left.
        layoutDirection = LAYOUT_DIRECTION_LTR
        gravity = Gravity.CENTER
        orientation = HORIZONTAL
        background = surface(true)
        minimumHeight = dp(48)
        minimumWidth = dp(48)
        setPadding(dp(8), dp(8), dp(8), dp(8))
        elevation = dp(3).toFloat()
        isClickable = true
        isFocusable = true
        addView(flag, LayoutParams(dp(32), dp(28)))
        updateLabel()
        setOnClickListener { showMenu() }
    }

    private fun updateLabel() {
        // Throws if language is not one of the three listed codes.
        val active = languages.first { it.code == language }
        flag.value = active.flag
        // The spoken label is in the current language itself, and any code other than ar or nl
        // gets the French wording.
        contentDescription = when (language) {
            "ar" -> "اللغة: ${active.name}"
            "nl" -> "Taal: ${active.name}"
            else -> "Langue : ${active.name}"
        }
    }

    private fun showMenu() {
        // A tap while the popup is open only closes it. Because run is inline, the return exits
        // showMenu.
        menu?.takeIf { it.isShowing }?.run {
            dismiss()
            return
        }

        val content = LinearLayout(context).apply {
            orientation = VERTICAL
            layoutDirection = LAYOUT_DIRECTION_LTR

            // Each language gets a 56dp row, and the current one gets the gold border and the
            // selected state.
            languages.forEach { item ->
                val selected = language == item.code
                addView(
                    LinearLayout(context).apply {
                        orientation = HORIZONTAL
                        gravity = Gravity.CENTER
                        background = surface(selected)
                        setPadding(
                            dp(8),
                            dp(8),
                            dp(8),
                            dp(8)
                        )
                        elevation = dp(3).toFloat()
                        isFocusable = true
                        isClickable = true
                        isSelected = selected
                        contentDescription = item.name
                        // Updates the state and the button first, then notifies the caller, then
                        // closes the popup.
                        setOnClickListener {
                            language = item.code
                            updateLabel()
                            onSelected(language)
                            menu?.dismiss()
                        }

                        addView(
                            flagView(item.flag),
                            LayoutParams(
                                dp(32),
                                dp(28)
                            )
                        )
                    },
                    LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(56)
                    ).apply {
                        // childCount is the column's count before this row is added, so the first
                        // row has no top margin and each later row gets 8dp.
                        if (childCount > 0) topMargin = dp(8)
                    }
                )
            }
        }

        // The popup is 56dp wide but never wider than the root minus 24dp. At density 3 on a
        // 1080px root, that is min(168, 1008) = 168px. The last argument makes the popup
        // focusable.
        menu = PopupWindow(
            content,
            dp(56).coerceAtMost(rootView.width - dp(24)),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            // The transparent background shows only the rows' own surfaces.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = true
            // The popup is drawn over the button rather than below it, which is why the button is
            // hidden while it is open.
            overlapAnchor = true
            elevation = dp(8).toFloat()
            // Restores the button, drops the popup so the next tap builds a fresh one, and returns
            // focus to the button if it is still visible.
            setOnDismissListener {
                alpha = 1f
                menu = null
                if (this@OnboardingLanguageSelector.isVisible) requestFocus()
            }
        }

        // Gravity.RIGHT lines up the popup's right edge with the button's right edge.
        menu?.showAsDropDown(
            this,
            0,
            0,
            Gravity.RIGHT
        )
        // The popup overlays the anchor, so the button is hidden while it is open
        alpha = 0f
    }

    /**
     * Has an effect only when the parent is a FrameLayout. Otherwise the method returns without
     * changing anything.
     */
    fun applyInsets(insets: WindowInsetsCompat) {
        // The insets are read while ignoring visibility, so the margins stay the same whether or
        // not the bars are showing.
        val bars = insets.getInsetsIgnoringVisibility(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        val params = layoutParams as? FrameLayout.LayoutParams ?: return
        // Places the button 8dp below the status bar or cutout and 8dp in from the right edge.
        params.topMargin = bars.top + dp(8)
        params.rightMargin = bars.right + dp(8)
        // Assigning layoutParams again makes the margin change take effect.
        layoutParams = params
    }

    fun showForPage(page: Int) {
        // The button is shown only on pages 0 to 2. Any page change closes an open popup.
        visibility = if (page in 0..2) VISIBLE else GONE
        menu?.dismiss()
    }

    override fun onDetachedFromWindow() {
        // Closes the popup before the anchor leaves its window, so the popup does not outlive it.
        menu?.dismiss()
        super.onDetachedFromWindow()
    }
}
