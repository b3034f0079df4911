package be.milenix.webview

import android.content.Context
import android.content.res.Configuration
import java.lang.ref.WeakReference

/**
 * Shares the site's light or dark theme with the dialogs that are currently
 * open. Dialogs are held weakly so they can be collected once they are gone.
 */
internal object DialogAppearance {
    private val views = mutableListOf<WeakReference<PhotoDialogView>>()
    private var siteDark: Boolean? = null

    fun dark(context: Context): Boolean =
        siteDark
            ?: (
                context.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK
                ) == Configuration.UI_MODE_NIGHT_YES

    fun register(view: PhotoDialogView) {
        views.removeAll { it.get() == null }
        views += WeakReference(view)
    }

    fun update(dark: Boolean) {
        if (siteDark == dark) return
        siteDark = dark
        views.removeAll { it.get() == null }
        views.forEach { it.get()?.applyTheme() }
    }
}
