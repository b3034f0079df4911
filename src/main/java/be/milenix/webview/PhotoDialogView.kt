/*
 * Builds the app's dialog content as a vertical column. Each call to heading, input, action and
 * footer appends its part below the previous ones, so the call order sets the layout order. Every
 * part whose colours track the theme adds a painter closure. Each of these builders ends with
 * applyTheme, which reads the dark flag from DialogAppearance, turns it into DialogColors and runs
 * every painter, so a new part is coloured immediately and older parts are repainted with it. Once
 * built, install moves the view into an AlertDialog that is already showing.
 */
package be.milenix.webview

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The content of the app's dialogs: an icon, a title and a message, optional input and action
 * rows, and a footer of buttons. Its colours follow the site's theme through DialogAppearance and
 * change while the dialog is open; Arabic is laid out right to left.
 */
internal class PhotoDialogView(context: Context, language: String) : LinearLayout(context) {
    // Each entry applies the current colours to one part, so applyTheme can repaint all of them.
    private val painters = mutableListOf<(DialogColors) -> Unit>()

    init {
        orientation = VERTICAL
        // Only the language code "ar" switches to right-to-left; every other value, including
        // regional variants, stays left-to-right.
        layoutDirection = if (language == "ar") View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        setPadding(dp(24), dp(24), dp(24), dp(16))
        // The first painter draws the rounded 24 dp surface behind the whole column.
        painters += { background = rounded(it.surface, 24) }
        DialogAppearance.register(this)
    }

    /**
     * Truncates toward zero; for example, 24 dp at density 2.75 gives 66 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * When stroke is given, it draws a 1 dp outline in that colour. Without it, the shape is a
     * plain fill.
     */
    private fun rounded(color: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply {
        cornerRadius = dp(radius).toFloat()
        setColor(color)
        stroke?.let { setStroke(dp(1), it) }
    }

    /**
     * The painter stores a colour chooser rather than a fixed colour, so each applyTheme call
     * picks the value that fits the current theme. View-start alignment follows the layout
     * direction set in init.
     */
    private fun text(value: String, size: Float, bold: Boolean, color: (DialogColors) -> Int) = TextView(context).apply {
        text = value
        textSize = size
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        if (bold) setTypeface(typeface, Typeface.BOLD)
        painters += { setTextColor(color(it)) }
    }

    /**
     * The icon defaults to the camera drawable. Its background is dangerSurface when destructive,
     * otherwise the text colour in the dark variant and the secondary colour in the light one. The
     * icon sits in a 48 dp square with 10 dp padding.
     */
    fun heading(title: String, message: String, dark: Boolean, actionIcon: Int? = null, destructive: Boolean = false) {
        addView(ImageView(context).apply {
            setImageResource(actionIcon ?: R.drawable.ic_photo_camera)
            setPadding(dp(10), dp(10), dp(10), dp(10))
            painters += {
                background = rounded(if (destructive) it.dangerSurface else if (dark) it.text else it.secondary, 24)
            }
        }, LayoutParams(dp(48), dp(48)).apply { bottomMargin = dp(16) })
        addView(text(title, 20f, true) { it.text })
        addView(text(message, 15f, false) { it.muted }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        applyTheme()
    }

    /**
     * The caller keeps its own reference to the field so it can read the entered text; here only
     * its text colour and underline tint are themed.
     */
    fun input(field: EditText) {
        painters += {
            field.setTextColor(it.text)
            field.backgroundTintList = ColorStateList.valueOf(it.border)
        }
        addView(field, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) })
        applyTheme()
    }

    /**
     * A primary row gets the camera icon, a 1 dp border and a 20 dp gap above it. Other rows get
     * the gallery icon, no border and 8 dp. Every row is 56 dp high.
     */
    fun action(label: String, primary: Boolean, onClick: () -> Unit) {
        val row = TextView(context).apply {
            text = label
            textSize = 16f
            gravity = Gravity.CENTER_VERTICAL
            compoundDrawablePadding = dp(12)
            setPadding(dp(16), 0, dp(16), 0)
            setCompoundDrawablesRelativeWithIntrinsicBounds(if (primary) R.drawable.ic_photo_camera else R.drawable.ic_photo_library, 0, 0, 0)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
            painters += {
                setTextColor(it.text)
                background = rounded(it.secondary, 16, if (primary) it.border else null)
            }
        }
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, dp(56)).apply { topMargin = dp(if (primary) 20 else 8) })
        applyTheme()
    }

    /** Buttons in the order given; with forms, the last one is the primary button. */
    fun footer(labels: List<String>, actions: List<() -> Unit>, forms: Boolean = false, primaryDestructive: Boolean = false) {
        // END gravity pushes the buttons to the trailing edge, which is the left side in
        // right-to-left layouts.
        val row = LinearLayout(context).apply { gravity = Gravity.END }
        labels.forEachIndexed { index, label ->
            val primary = forms && index == labels.lastIndex
            val button = Button(context, null, 0, if (primary) R.style.PhotoDialogPositive else R.style.PhotoDialogNegative).apply {
                text = label
                // Actions are matched to labels by index. A shorter actions list throws
                // IndexOutOfBoundsException when an unmatched button is clicked.
                setOnClickListener { actions[index]() }
                // A destructive primary button is repainted with the danger colour and white text.
                // A plain primary button keeps its style's colours and adds no painter.
                if (primary && primaryDestructive) {
                    painters += {
                        background = rounded(it.danger, 16)
                        setTextColor(Color.WHITE)
                    }
                } else if (!primary) {
                    painters += { setTextColor(it.text) }
                }
            }
            row.addView(button, LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)).apply { marginStart = dp(8) })
        }
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(20) })
        applyTheme()
    }

    /** Puts this view into a dialog that is already shown, in place of its own content. */
    fun install(dialog: AlertDialog) {
        (parent as? ViewGroup)?.removeView(this)
        // A transparent window background lets the view's own rounded corners show instead of the
        // dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(this)
    }

    fun applyTheme() {
        // Colours are computed once per call and shared by all painters, so every part reflects
        // the same theme state.
        val colors = DialogColors.of(DialogAppearance.dark(context))
        painters.forEach { it(colors) }
    }
}
