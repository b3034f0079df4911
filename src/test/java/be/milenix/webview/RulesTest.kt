/*
 * Exercises the app's URL, link, dossier, notification, permission and load-failure rules by
 * calling them directly with literal inputs, so no WebView or activity is created.
 */
package be.milenix.webview

import android.webkit.PermissionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun urlPolicyAdmitsOnlyTheOfficialHttpsHosts() {
        assertTrue(UrlPolicy.official("https://www.milenix.be/contact"))
        // Plain http, a look-alike host, user info and a non-default port are each expected to be
        // refused, so a prefix match on the domain would not pass.
        assertFalse(UrlPolicy.official("http://milenix.be/"))
        assertFalse(UrlPolicy.official("https://milenix.be.evil.example/"))
        assertFalse(UrlPolicy.official("https://user@milenix.be/"))
        assertFalse(UrlPolicy.official("https://milenix.be:8443/"))
        assertFalse(UrlPolicy.official("not a url"))
        // Home is expected to match only the bare site root.
        assertTrue(UrlPolicy.home("https://milenix.be"))
        assertFalse(UrlPolicy.home("https://milenix.be/contact"))
    }

    @Test
    fun urlPolicyExternalLinks() {
        // Each scheme is expected to need real content: mailto an address with @, tel digits,
        // whatsapp a query; the intent URI is refused.
        assertTrue(UrlPolicy.external("mailto:info@milenix.be?subject=x"))
        assertFalse(UrlPolicy.external("mailto:nobody"))
        assertTrue(UrlPolicy.external("tel:+32(2)123-45-67"))
        assertFalse(UrlPolicy.external("tel:abc"))
        assertTrue(UrlPolicy.external("whatsapp://send?text=hi"))
        assertFalse(UrlPolicy.external("whatsapp://send"))
        assertFalse(UrlPolicy.external("intent://scan#Intent;end"))
    }

    @Test
    fun dossierDestinationPerLanguage() {
        // French gets the bare path, Arabic a language suffix; an unlisted language or a foreign
        // host must not match.
        assertEquals("https://milenix.be/verification-regroupement-familial/", DossierDestination.url("fr"))
        assertEquals("https://milenix.be/verification-regroupement-familial/ar/", DossierDestination.url("ar"))
        assertTrue(DossierDestination.matches(DossierDestination.url("nl")))
        assertFalse(DossierDestination.matches("https://milenix.be/verification-regroupement-familial/de/"))
        assertFalse(DossierDestination.matches("https://evil.example/verification-regroupement-familial/"))
    }

    @Test
    fun notificationPayloadFallbacksAndKeys() {
        assertNull(NotificationPayload.from(" ", null, emptyMap(), "m1"))
        // Without a title the brand name is expected, and an off-site data url becomes null.
        val fromData = NotificationPayload.from(null, null, mapOf("body" to "Hello", "url" to "https://evil.example/"), "m1")!!
        assertEquals("MileNix", fromData.title)
        assertNull(fromData.targetUrl)
        val event = NotificationPayload.from("T", "B", mapOf("event_id" to "abc", "url" to "https://milenix.be/x"), "m1")!!
        assertEquals("https://milenix.be/x", event.targetUrl)
        // The key is 64 characters; a shared event_id gives equal keys despite other fields, yet a
        // message id of the same text gives a different one.
        assertEquals(64, event.deliveryKey!!.length)
        assertEquals(event.deliveryKey, NotificationPayload.from("T2", "B2", mapOf("event_id" to "abc"), "m2")!!.deliveryKey)
        assertFalse(event.deliveryKey == NotificationPayload.from("T", "B", emptyMap(), "abc")!!.deliveryKey)
    }

    @Test
    fun permissionPolicy() {
        // The two URLs must share one exact host; www and apex differ.
        assertTrue(PermissionPolicy.allowed("https://milenix.be/", "https://milenix.be/contact"))
        assertFalse(PermissionPolicy.allowed("https://www.milenix.be/", "https://milenix.be/"))
        assertFalse(PermissionPolicy.allowed("https://evil.example/", "https://milenix.be/"))
        // MIDI sysex is expected to be dropped and the duplicate collapsed.
        assertEquals(
            listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE),
            PermissionPolicy.media(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX, PermissionRequest.RESOURCE_VIDEO_CAPTURE)),
        )
    }

    @Test
    fun loadFailureWordsAndRecovery() {
        // Only an offline failure without a POST method is expected to retry on reconnect.
        assertTrue(LoadFailure("https://milenix.be/", FailureKind.OFFLINE).recoverOnConnection)
        assertFalse(LoadFailure("https://milenix.be/", FailureKind.OFFLINE, "POST").recoverOnConnection)
        assertFalse(LoadFailure("https://milenix.be/", FailureKind.SERVER).recoverOnConnection)
        // Every FailureKind needs a non-blank Dutch title.
        val titles = FailureKind.values().map { Words("nl").failureTitle(it) }
        assertTrue(titles.all { it.isNotBlank() })
        assertFalse(Words("ar").failureBody(FailureKind.BLOCKED) == Words("fr").failureBody(FailureKind.BLOCKED))
    }
}
