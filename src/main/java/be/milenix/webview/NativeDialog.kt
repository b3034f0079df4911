/*
 * Shows a native confirmation or prompt dialog styled through PhotoDialogView, with a heading, an
 * optional text field and one or two footer buttons. The buttons, the dismiss listener and the
 * cancel listener all pass through the shared settled flag. The action is shown as destructive
 * when the message contains a delete keyword.
 */
package be.milenix.webview

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText

object NativeDialog {
    fun show(
        context: Context,
        language: String,
        message: String,
        positive: String,
        negative: String? = null,
        initial: String? = null,
        onPositive: (String) -> Unit,
        onDismiss: () -> Unit,
    ): AlertDialog {
        // Guarantees that only one of onPositive / onDismiss is ever invoked.
        var settled = false
        // The input field exists only when initial is non-null; without it, onPositive receives an
        // empty string.
        val field = initial?.let {
            EditText(context).apply {
                setText(it)
                // This places the caret at the end of the prefilled text.
                setSelection(it.length)
                contentDescription = message
            }
        }
        // The match is a case-insensitive substring search; for example, "Supprimer ce fichier ?"
        // matches "supprim", which selects the delete icon and a destructive primary button.
        val destructive = listOf("supprim", "delete", "verwijder", "حذف")
            .any { word -> message.contains(word, ignoreCase = true) }
        val content = PhotoDialogView(context, language).apply {
            heading(
                title = "MileNix",
                message = message,
                dark = false,
                actionIcon = if (destructive) R.drawable.ic_dialog_delete else R.drawable.ic_dialog_document,
                destructive = destructive,
            )
            field?.let(::input)
        }
        val dialog = AlertDialog.Builder(context, R.style.PhotoDialogTheme).create()
        // The labels and actions lists are parallel: negative comes first and positive second, or
        // there is a single positive entry when negative is null.
        val labels = if (negative == null) listOf(positive) else listOf(negative, positive)
        fun cancel() {
            if (!settled) {
                settled = true
                onDismiss()
            }
        }
        val accept: () -> Unit = {
            if (!settled) {
                settled = true
                // accept settles before calling dismiss, so the dismiss listener's cancel() finds
                // settled already set and does not call onDismiss.
                onPositive(field?.text?.toString().orEmpty())
            }
            dialog.dismiss()
        }
        val actions = if (negative == null) {
            listOf(accept)
        } else {
            listOf({
                cancel()
                dialog.dismiss()
            }, accept)
        }
        content.footer(labels, actions, forms = true, primaryDestructive = destructive)
        dialog.setOnDismissListener { cancel() }
        dialog.setOnCancelListener { cancel() }
        dialog.show()
        content.install(dialog)
        return dialog
    }
}
