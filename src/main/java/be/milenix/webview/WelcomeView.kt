/*
 * Builds a three-step onboarding screen in code. A WelcomePosterPager fills the area above an 88dp
 * white footer, which holds three page dots and a yellow primary button, and a skip button is
 * pinned to the top right. Page changes reported by the pager go through updateControls to refresh
 * the button label and the dots, then out to onPageChanged. The primary button only asks the pager
 * for its next page. The pager's completion callback and the skip button both end in finish, which
 * fires onFinished or onSkipped once.
 */
package be.milenix.webview

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * onSkipped defaults to onFinished, so a caller that passes no skip handler gets the same callback
 * for skipping as for completing.
 */
class WelcomeView(
    context: Context,
    initialPage: Int,
    private val onPageChanged: (Int) -> Unit,
    private val onFinished: () -> Unit,
    private val onSkipped: () -> Unit = onFinished,
) : FrameLayout(context) {
    private val yellow = 0xFFFFD200.toInt()
    private val dots = LinearLayout(context)
    private val primary = Button(context)
    private val skip = Button(context)
    /**
     * The start page is clamped to the three pages: 5 becomes 2 and -1 becomes 0. The same clamp
     * is repeated at the end of init, so the controls start in sync with the pager.
     */
    private val pager = WelcomePosterPager(
        context,
        initialPage.coerceIn(0, 2),
        { page ->
            updateControls(page)
            onPageChanged(page)
        },
        { finish() },
    )
    /**
     * finish sets this flag so that no exit callback can fire twice, for instance when the pager
     * completes and the skip button is also tapped.
     */
    private var finished = false

    init {
        // Forcing left-to-right keeps the dot order and the start and end margins laid out the
        // same way in every locale.
        layoutDirection = LAYOUT_DIRECTION_LTR
        setBackgroundColor(Color.WHITE)
        // The 88dp bottom margin equals the footer height, so the pager ends where the footer
        // begins instead of running under it.
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply { bottomMargin = dp(88) })

        val footer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
            setPadding(dp(20), 0, dp(20), dp(12))
        }
        dots.gravity = Gravity.CENTER
        footer.addView(dots, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(24)))
        // These are three fixed children, and updateControls reads them back by index 0 to 2, so
        // this count must match the page count.
        repeat(3) {
            dots.addView(View(context), LinearLayout.LayoutParams(dp(8), dp(8)).apply {
                marginStart = dp(5)
                marginEnd = dp(5)
            })
        }
        primary.apply {
            isAllCaps = false
            textSize = 16f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(Color.BLACK)
            // View and TextView each keep their own minimum height, so both are set to hold the
            // button at 52dp.
            minimumHeight = dp(52)
            minHeight = dp(52)
            setPadding(dp(16), 0, dp(16), 0)
            // The button advances only through the pager; the label change and the final finish
            // come back through the pager callbacks.
            setOnClickListener { pager.nextPage() }
            background = GradientDrawable().apply {
                setColor(yellow)
                cornerRadius = dp(16).toFloat()
            }
            // Removing the state list animator drops the default elevation and press animation, so
            // the button stays flat on its drawable.
            stateListAnimator = null
        }
        footer.addView(primary, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(52)))
        addView(footer, LayoutParams(LayoutParams.MATCH_PARENT, dp(88), Gravity.BOTTOM))

        skip.apply {
            text = "Passer"
            isAllCaps = false
            textSize = 14f
            setTextColor(Color.rgb(20, 25, 31))
            // Zero minimums let the button take the fixed 88dp width from its layout params rather
            // than the default button minimum.
            minimumWidth = 0
            minWidth = 0
            minimumHeight = dp(48)
            minHeight = dp(48)
            setPadding(dp(12), 0, dp(12), 0)
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(24).toFloat()
                setStroke(dp(1), 0xFFE3E5E8.toInt())
            }
            stateListAnimator = null
            setOnClickListener { finish(skipped = true) }
        }
        addView(
            skip,
            LayoutParams(dp(88), dp(48), Gravity.TOP or Gravity.RIGHT).apply {
                topMargin = dp(12)
                rightMargin = dp(16)
            },
        )
        // This call must come after the dot children are added, since updateControls indexes into
        // them.
        updateControls(initialPage.coerceIn(0, 2))
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: dp(5) at density 1.5 gives 7.5
     * + 0.5 = 8 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun finish(skipped: Boolean = false) {
        if (finished) return
        finished = true
        if (skipped) onSkipped() else onFinished()
    }

    /**
     * Each dot gets a fresh oval drawable, yellow for the current page and light grey otherwise.
     * Page 2 switches the label to the start wording, and the description then reads step 3 of 3.
     */
    private fun updateControls(page: Int) {
        primary.text = if (page == 2) "Commencer  →" else "Suivant  →"
        dots.contentDescription = "Étape ${page + 1} sur 3"
        repeat(3) { index ->
            dots.getChildAt(index).background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (index == page) yellow else 0xFFDDDFE2.toInt())
            }
        }
    }

    /**
     * Each side takes the larger of the caller's value and the root window's system-bar and cutout
     * insets, read even while the bars are hidden. For example, left 0 with a 48px cutout yields
     * 48. Before the view is attached, the root insets are null and the given values are used as
     * they are.
     */
    fun setSystemInsets(left: Int, top: Int, right: Int, bottom: Int) {
        val insets = ViewCompat.getRootWindowInsets(this)
            ?.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout(),
            )
        setPadding(
            maxOf(left, insets?.left ?: 0),
            maxOf(top, insets?.top ?: 0),
            maxOf(right, insets?.right ?: 0),
            maxOf(bottom, insets?.bottom ?: 0),
        )
    }
}
