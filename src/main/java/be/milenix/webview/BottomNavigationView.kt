/*
 * Builds a horizontal bottom bar of four tabs, each a stroked icon over a one-line label, and
 * reports a tap by passing that tab's index to the action callback. update rebuilds every child
 * from the language, the theme and the selected index. Its language choice picks the label set
 * and, for "ar", right-to-left order. The signature field holds the last inputs, so calls with
 * equal arguments leave the views untouched. The tab index also picks the NavIcon shape, so label
 * order and icon order stay paired.
 */
package be.milenix.webview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Any kind other than 0, 1 or 2 falls to the last branch, so the view always draws some shape. It
 * is hidden from accessibility because the enclosing item carries the label as its description.
 */
private class NavIcon(context: Context, val kind: Int, val ink: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ink
        style = Paint.Style.STROKE
        // The width is in 24-unit grid units because the canvas is scaled before drawing; on a
        // 28dp icon at density 2 (56px) it becomes about 56/24 × 1.7 ≈ 4px.
        strokeWidth = 1.7f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        // The save/restore pair keeps the grid scale from affecting anything drawn later on the
        // same canvas.
        canvas.save()
        // Icons are drawn on a 24x24 grid scaled to the view size.
        canvas.scale(width / 24f, height / 24f)
        val path = Path()
        when (kind) {
            0 -> {
                path.moveTo(3f, 10f); path.lineTo(12f, 3f); path.lineTo(21f, 10f)
                path.moveTo(5f, 9f); path.lineTo(5f, 21f); path.lineTo(10f, 21f); path.lineTo(10f, 15f); path.lineTo(14f, 15f); path.lineTo(14f, 21f)
                path.lineTo(19f, 21f); path.lineTo(19f, 9f)
            }
            1 -> {
                path.moveTo(3f, 6f); path.lineTo(9f, 6f); path.lineTo(11f, 9f); path.lineTo(21f, 9f); path.lineTo(21f, 21f); path.lineTo(3f, 21f); path.close()
            }
            2 -> {
                // For kind 2 the rounded rectangle and the three dots are drawn at once with the
                // stroke paint, while the tail segment goes into the path drawn after the when.
                canvas.drawRoundRect(3f, 4f, 21f, 18f, 6f, 6f, paint)
                path.moveTo(7f, 18f); path.lineTo(4f, 22f); path.lineTo(12f, 18f)
                for (x in listOf(8f, 12f, 16f)) canvas.drawCircle(x, 11f, 0.5f, paint)
            }
            else -> {
                path.moveTo(5f, 3f); path.lineTo(15f, 3f); path.lineTo(19f, 7f); path.lineTo(19f, 21f); path.lineTo(5f, 21f); path.close()
                path.moveTo(14f, 3f); path.lineTo(14f, 8f); path.lineTo(19f, 8f); path.moveTo(8f, 12f); path.lineTo(16f, 12f); path.moveTo(8f, 16f); path.lineTo(16f, 16f)
            }
        }
        canvas.drawPath(path, paint)
        canvas.restore()
    }
}

class BottomNavigationView(context: Context, private val action: (Int) -> Unit) : LinearLayout(context) {
    /**
     * next always contains two colons, so it never equals this empty start value and the first
     * update always builds.
     */
    private var signature = ""

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        elevation = dp(6).toFloat()
    }

    /**
     * Converts dp to pixels with truncation, e.g. 6dp at density 2.625 gives 15.75, which becomes
     * 15px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    fun update(language: String, dark: Boolean, selected: Int) {
        // Skip rebuilding when language, theme and selection are unchanged.
        val next = "$language:$dark:$selected"
        if (next == signature) return
        signature = next
        layoutDirection = if (language == "ar") LAYOUT_DIRECTION_RTL else LAYOUT_DIRECTION_LTR
        val bar = if (dark) Color.rgb(16, 21, 26) else Color.WHITE
        setBackgroundColor(bar)
        // Old tabs are cleared first; without this each change would append another four items.
        removeAllViews()
        val labels = when (language) {
            "ar" -> listOf("الرئيسية", "ابدأ", "المساعد الذكي", "ملفي")
            "nl" -> listOf("Home", "Beginnen", "AI-assistent", "Mijn dossier")
            else -> listOf("Accueil", "Commencer", "Assistant IA", "Mon dossier")
        }
        labels.forEachIndexed { index, label ->
            val active = index == selected
            // Active ink matches the light-theme ink even in dark mode, because the active tab
            // sits on the yellow pill.
            val ink = when {
                active -> Color.rgb(13, 18, 23)
                dark -> Color.rgb(240, 242, 246)
                else -> Color.rgb(13, 18, 23)
            }
            val item = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(4), dp(5), dp(4), dp(5))
                isFocusable = true
                isClickable = true
                isSelected = active
                contentDescription = label
                // Each listener captures its own index, so the callback receives 0–3 in label
                // order.
                setOnClickListener { action(index) }
            }
            // Caps the highlighted pill width at 120dp.
            val pill = object : LinearLayout(context) {
                override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                    // For example, a 180dp-wide item gives a 120dp pill, while a 90dp item keeps
                    // 90dp; EXACTLY forces that width on the children.
                    val size = MeasureSpec.getSize(widthMeasureSpec).coerceAtMost(dp(120))
                    super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), heightMeasureSpec)
                }
            }.apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER
                if (active) background = GradientDrawable().apply { setColor(Color.rgb(255, 210, 0)); cornerRadius = dp(12).toFloat() }
                setPadding(dp(2), dp(3), dp(2), dp(3))
            }
            // The icon kind is the tab index, so reordering labels without the icon branches would
            // mismatch them.
            pill.addView(NavIcon(context, index, ink), LayoutParams(dp(28), dp(28)))
            item.addView(pill, LayoutParams(LayoutParams.MATCH_PARENT, dp(52)))
            val text = TextView(context).apply {
                text = label
                textSize = 12f
                includeFontPadding = false
                setTextColor(ink)
                gravity = Gravity.CENTER
                maxLines = 1
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            // The label goes inside the pill under the icon, so the active highlight covers both
            // within the fixed 52dp height.
            pill.addView(text, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            // Zero width with weight 1 splits the bar equally among the four tabs.
            addView(item, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
    }
}
