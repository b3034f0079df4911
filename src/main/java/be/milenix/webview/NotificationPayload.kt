/*
 * Builds a displayable notification from raw message fields: title and body fall back to the data
 * map, and a link is kept only if the URL policy accepts it. A hashed key identifies the delivery.
 */
package be.milenix.webview

import java.security.MessageDigest

data class NotificationPayload(val title: String, val body: String, val targetUrl: String?, val deliveryKey: String?) { companion object {
    fun from(title: String?, body: String?, data: Map<String, String?>, messageId: String?): NotificationPayload? {
        val cleanTitle = clean(title) ?: clean(data["title"]); val cleanBody = clean(body) ?: clean(data["body"])
        // A message with neither a title nor a body yields null, so nothing is shown.
        if (cleanTitle == null && cleanBody == null) return null
        // An event_id wins over the message id. The prefixes keep the two kinds apart, so "abc"
        // becomes "event:abc" or "fcm:abc" and hashes differently.
        val eventKey = clean(data["event_id"])?.take(256)?.let { "event:$it" } ?: clean(messageId)?.let { "fcm:${it.take(256)}" }
        return NotificationPayload(cleanTitle ?: "MileNix", cleanBody ?: "", officialTarget(data["url"]), eventKey?.let(::digest))
    }
    private fun clean(value: String?) = value?.trim()?.takeIf(String::isNotEmpty)
    fun officialTarget(url: String?) = url?.takeIf { it.length <= 2048 && UrlPolicy.official(it) }
    /**
     * Hex-encoded SHA-256, always 64 lowercase characters.
     */
    private fun digest(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
} }
