package be.milenix.webview

import java.net.URI

/** Exact destinations of the dossier verification page. */
internal object DossierDestination {
    private const val PATH = "/verification-regroupement-familial"

    fun url(language: String): String {
        val base = BuildConfig.WEB_APP_URL.trimEnd('/')
        return if (language == "nl" || language == "ar") {
            "$base$PATH/$language/"
        } else {
            "$base$PATH/"
        }
    }

    fun matches(url: String?): Boolean {
        if (url == null || !UrlPolicy.official(url)) return false
        val allowed = setOf(PATH, "$PATH/ar", "$PATH/nl")
        return URI(url).path?.trimEnd('/') in allowed
    }
}
