/*
 * Shows a full-screen page-load error with a retry button that calls retry. OFFLINE and TEMPORARY
 * failures show only a themed illustration, and an insets listener keeps both it and the button
 * clear of system bars and cutouts. Other kinds show a scrollable logo, title and body text from
 * Words, with fixed bottom space reserved. The view is tagged "connection_error" and its button
 * "connection_retry".
 */
package be.milenix.webview

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class ConnectionView internal constructor(
    context: Context,
    words: Words,
    failure: LoadFailure,
    dark: Boolean,
    retry: () -> Unit
) : FrameLayout(context) {
    init {
        tag = "connection_error"
        layoutDirection = if (words.lang == "ar")
            View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        val density = resources.displayMetrics.density
        fun dp(value: Int) = (value * density).toInt()
        // Any other FailureKind takes the detailed layout with logo and text.
        val offline = failure.kind in setOf(FailureKind.OFFLINE, FailureKind.TEMPORARY)
        setBackgroundColor(if (dark) Color.BLACK else Color.WHITE)

        // Leave room for the bottom navigation when it is shown.
        val bottomInset = if (offline) 0 else dp(68)
        // At density 2 the non-offline layout gives messageHeight = 168 + 136 = 304px and
        // buttonHeight = 32 + 136 = 168px, so the scroll area ends above the button.
        val messageHeight = dp(84) + bottomInset
        val buttonHeight = dp(16) + bottomInset
        // columns is built in both cases but attached only in the non-offline branch.
        val columns = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(20), dp(12), dp(20), dp(12))
        }
        if (offline) {
            // The 88dp bottom margin keeps the picture clear of the 56dp button plus its 16dp
            // offline margin.
            addView(ImageView(context).apply {
                setImageResource(
                    if (dark) R.drawable.connection_unavailable_dark
                    else R.drawable.connection_unavailable
                )
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(if (dark) Color.BLACK else Color.WHITE)
                contentDescription = words.network
                importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES
            }, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            ).apply { bottomMargin = dp(88) })
        } else {
            // isFillViewport stretches short content to the full height, so the centered column
            // sits mid-screen.
            addView(ScrollView(context).apply {
                isFillViewport = true
                addView(columns)
            }, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            ).apply { bottomMargin = messageHeight })

            columns.addView(ImageView(context).apply {
                setImageResource(if (dark) R.drawable.logo_dark else R.drawable.logo_light)
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = "MileNix"
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(140)
            ))
            columns.addView(TextView(context).apply {
                text = words.failureTitle(failure.kind)
                textSize = 23f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(if (dark) Color.WHITE else Color.BLACK)
                gravity = Gravity.CENTER
                setPadding(0, dp(20), 0, dp(12))
            })
            columns.addView(TextView(context).apply {
                // The status is appended only when present; for example, 503 adds " (HTTP 503)".
                text = words.failureBody(failure.kind) +
                    (failure.status?.let { " (HTTP $it)" }.orEmpty())
                textSize = 17f
                setTextColor(if (dark) Color.LTGRAY else Color.DKGRAY)
                gravity = Gravity.CENTER
            })
        }

        val retryButton = Button(context).apply {
            tag = "connection_retry"
            text = words.retry
            isAllCaps = false
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.BLACK)
            minHeight = dp(52)
            contentDescription = words.retry
            elevation = dp(8).toFloat()
            isClickable = true
            isFocusable = true
            // Black ripple at alpha 80 over a yellow rounded shape; with no mask the ripple stays
            // within that shape.
            background = RippleDrawable(
                ColorStateList.valueOf(Color.argb(80, 0, 0, 0)),
                GradientDrawable().apply {
                    setColor(Color.rgb(255, 204, 0))
                    cornerRadius = dp(24).toFloat()
                },
                null
            )
            // Press feedback: shrink slightly while touched.
            setOnTouchListener { view, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> view.animate().
                        scaleX(0.96f).scaleY(0.96f).setDuration(80).start()
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> view.animate().
                        scaleX(1f).scaleY(1f).setDuration(120).start()
                }
                // Returning false leaves the touch unconsumed, so the click listener still fires
                // after the scale animation.
                false
            }
            setOnClickListener { retry() }
        }
        addView(retryButton, LayoutParams(
            LayoutParams.MATCH_PARENT,
            dp(56),
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        ).apply {
            leftMargin = dp(24)
            rightMargin = dp(24)
            // For the non-offline layout this includes the 68dp reserved for bottom navigation;
            // offline it starts at 16dp and the insets listener replaces it.
            bottomMargin = buttonHeight
        })
        // Moving the button to the last child draws it above the full-size image or scroll view.
        retryButton.bringToFront()

        // Only the offline layout tracks insets; child 0 is the illustration because it was added
        // first.
        if (offline) ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            val bars = insets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
            )
            (getChildAt(0).layoutParams as LayoutParams).apply {
                topMargin = bars.top
                leftMargin = bars.left
                rightMargin = bars.right
                bottomMargin = bars.bottom + dp(88)
            }
            // Reassigning the mutated params triggers a new layout so the changed margins take
            // effect.
            getChildAt(0).layoutParams = getChildAt(0).layoutParams
            (retryButton.layoutParams as LayoutParams).apply {
                leftMargin = bars.left + dp(24)
                rightMargin = bars.right + dp(24)
                bottomMargin = bars.bottom + dp(16)
            }
            retryButton.layoutParams = retryButton.layoutParams
            retryButton.bringToFront()
            // The insets are returned unconsumed, so they still reach the children.
            insets
        }
    }
}
