/*
 * Shows a themed dialog in French, Dutch or Arabic that offers to capture a photo or video or to
 * pick one from the phone, plus a cancel button. Each button first dismisses the dialog and then
 * runs its own callback. Back-press cancellation reaches cancel through the cancel listener. A
 * plain dismiss does not fire that listener, so each path runs only one callback.
 */
package be.milenix.webview

import android.app.AlertDialog
import android.content.Context

object PhotoChoiceDialog {
    /**
     * Any language other than "nl" or "ar" falls back to French.
     */
    private fun t(language: String, fr: String, nl: String, ar: String) =
        when (language) {
            "nl" -> nl
            "ar" -> ar
            else -> fr
        }

    private fun Context.dp(value: Int) =
        (value * resources.displayMetrics.density).toInt()

    fun show(
        context: Context,
        language: String,
        video: Boolean,
        capture: () -> Unit,
        pick: () -> Unit,
        cancel: () -> Unit
    ): AlertDialog {
        // Index 0 is the capture label and index 1 is the pick-from-phone label, and the two
        // action calls below use them in that order.
        val labels = listOf(
            t(
                language,
                if (video) "Enregistrer une vidéo" else "Prendre une photo",
                if (video) "Een video opnemen" else "Een foto maken",
                if (video) "تسجيل فيديو" else "التقاط صورة"
            ),
            t(
                language,
                "Choisir sur le téléphone",
                "Kiezen op de telefoon",
                "اختيار من الهاتف"
            )
        )

        val view = PhotoDialogView(context, language)
        view.heading(
            t(
                language,
                if (video) "Ajouter une vidéo" else "Ajouter une image",
                if (video) "Een video toevoegen" else "Een afbeelding toevoegen",
                if (video) "إضافة فيديو" else "إضافة صورة"
            ),
            t(
                language,
                "Choisissez comment ajouter votre image",
                "Kies hoe u uw afbeelding wilt toevoegen",
                "اختر كيفية إضافة صورتك"
            ),
            false
        )

        // The content view is not set here. It is attached by install after the dialog is shown.
        val dialog = AlertDialog.Builder(context, R.style.PhotoDialogTheme)
            .setOnCancelListener { cancel() }
            .create()

        // The capture action passes true and the pick action passes false.
        view.action(labels[0], true) {
            dialog.dismiss()
            capture()
        }

        view.action(labels[1], false) {
            dialog.dismiss()
            pick()
        }

        // The labels and handlers are parallel lists, so each label pairs with the handler at the
        // same index.
        view.footer(
            listOf(t(language, "Annuler", "Annuleren", "إلغاء")),
            listOf {
                dialog.dismiss()
                cancel()
            }
        )

        dialog.show()
        view.install(dialog)
        // The dialog is returned so the caller can close it itself.
        return dialog
    }
}
