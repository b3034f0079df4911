/*
 * Classifies URL strings for the web view. A strict HTTPS check underlies the official-host,
 * home-page and same-host tests, and external also admits mailto, tel and whatsapp links. Each
 * check returns false instead of throwing when the string does not parse as a URI.
 */
package be.milenix.webview

import java.net.URI
import java.util.Locale

object UrlPolicy {
    const val HOME = "https://milenix.be/"
    fun https(url: String) = runCatching {
        val u = URI(url)
        u.scheme.equals("https", true) && !u.host.isNullOrBlank() &&
            u.rawUserInfo == null && (u.port == -1 || u.port == 443)
    }.getOrDefault(false)
    fun official(url: String) = https(url) && runCatching {
        URI(url).host.lowercase(Locale.ROOT) in setOf("milenix.be", "www.milenix.be")
    }.getOrDefault(false)
    /**
     * Calling URI here cannot throw, because official has already parsed the same string
     * successfully.
     */
    fun home(url: String) = official(url) && URI(url).path.let { it.isNullOrEmpty() || it == "/" }
    fun sameOrigin(a: String, b: String) = https(a) && https(b) &&
        URI(a).host.equals(URI(b).host, true)
    fun external(url: String) = https(url) || runCatching {
        val u = URI(url)
        when (u.scheme?.lowercase(Locale.ROOT)) {
            "mailto" -> u.schemeSpecificPart.substringBefore('?').contains('@')
            "tel" -> u.schemeSpecificPart.matches(Regex("[+0-9() .-]{3,40}"))
            "whatsapp" -> u.host == "send" && !u.rawQuery.isNullOrBlank()
            else -> false
        }
    }.getOrDefault(false)
}
