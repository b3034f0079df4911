/*
 * Drives Documents through MainActivity's download listener. A local HttpServer stands in for the
 * site, and a URL stream handler factory sends every https URL to that server over plain HTTP,
 * keeping the path. download marks the intro as seen, starts the activity, reports the home page
 * finished and fires the listener. press clicks a dialog label. awaitDialog keeps running the
 * looper while the background fetch runs, until a new dialog replaces the confirmation.
 */
package be.milenix.webview

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Downloads through MainActivity's download listener; https://milenix.be is served by a local server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SafeBrowsingWebView::class])
class DocumentsTest {
    companion object {
        /**
         * Port 0 picks a free port. tarif.pdf answers with five bytes. big.zip declares 60 × 1024
         * × 1024 = 62,914,560 bytes, which is above the 52,428,800 limit, and sends no body, so
         * only the header check can refuse it.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/files/tarif.pdf") { it.sendResponseHeaders(200, 5); it.responseBody.use { body -> body.write("%PDF-".toByteArray()) } }
            createContext("/files/big.zip") { it.sendResponseHeaders(200, 60L * 1024 * 1024); it.close() }
            start()
        }

        init {
            // The JVM allows this factory to be set only once. runCatching absorbs the Error a
            // second attempt throws if the JVM already has one.
            runCatching {
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "https") null else object : URLStreamHandler() {
                        // Only the host and scheme change. url.file keeps the path and query, so
                        // the contexts above match.
                        override fun openConnection(url: URL) = URL("http", "127.0.0.1", server.address.port, url.file).openConnection()
                    }
                }
            }
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun download(url: String, mime: String): MainActivity {
        RuntimeEnvironment.getApplication().getSharedPreferences("milenix", Context.MODE_PRIVATE)
            .edit().putBoolean("introduced", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = activity.web!!
        shadowOf(view).webViewClient.onPageFinished(view, UrlPolicy.HOME)
        idle()
        // The user agent "Agent" is forwarded to the request. There is no Content-Disposition, and
        // the content length passed is 0.
        shadowOf(view).downloadListener.onDownloadStart(url, "Agent", null, mime, 0)
        idle()
        return activity
    }

    private fun press(label: String) {
        val found = ArrayList<View>()
        // The last match is taken because the confirmation message also contains the save label.
        // The buttons follow the message in the view tree.
        ShadowAlertDialog.getLatestAlertDialog()!!.window!!.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
        found.last().performClick()
        idle()
    }

    private fun awaitDialog(after: android.app.AlertDialog) {
        // Polls for about 5 seconds (250 × 20 ms). It returns as soon as a different dialog is the
        // latest and otherwise gives up without failing.
        repeat(250) {
            if (ShadowAlertDialog.getLatestAlertDialog() !== after) return
            Thread.sleep(20)
            // Running the looper executes the runOnUiThread block that delivers the result to
            // done.
            idle()
        }
    }

    private fun saveAndWait(activity: MainActivity) {
        val confirm = ShadowAlertDialog.getLatestAlertDialog()!!
        press(activity.words.save)
        awaitDialog(confirm)
    }

    @Test
    fun officialDocumentIsSavedAndOfferedToOpen() {
        val activity = download("https://milenix.be/files/tarif.pdf", "application/pdf")
        saveAndWait(activity)
        assertEquals("%PDF-", java.io.File(activity.filesDir, "documents/tarif.pdf").readText())
        press(activity.words.open)
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The expected URI joins the "<package>.files" authority with a documents/ path and the
        // saved name.
        assertEquals("content://be.milenix.webview.files/documents/tarif.pdf", opened.dataString)
        // The download's own MIME type is used because it is not blank, so the resolver is not
        // consulted.
        assertEquals("application/pdf", opened.type)
    }

    @Test
    fun documentsElsewhereOrOverFiftyMegabytesAreRefused() {
        val elsewhere = download("https://example.org/tarif.pdf", "application/pdf")
        // An off-site URL shows no dialog at all, only the unavailable message as a toast.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(elsewhere.words.unavailable, ShadowToast.getTextOfLatestToast())
        val activity = download("https://milenix.be/files/big.zip", "application/zip")
        saveAndWait(activity)
        val texts = ArrayList<View>()
        ShadowAlertDialog.getLatestAlertDialog()!!.window!!.decorView.findViewsWithText(texts, activity.words.downloadLimit, View.FIND_VIEWS_WITH_TEXT)
        assertTrue(texts.isNotEmpty())
        // The refusal happens on the declared length, before the file is opened, so nothing is
        // left on disk.
        assertTrue(!java.io.File(activity.filesDir, "documents/big.zip").exists())
    }
}
