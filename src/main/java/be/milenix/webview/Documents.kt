/*
 * Asks the user to confirm a download from the official site, streams the file on a single
 * background thread into the "documents" folder using the page's cookie and user agent, then
 * reports back on the UI thread. download checks the URL and reads the cookie first. It queues
 * fetch only after the positive button is pressed. fetch returns the file or throws, and
 * runCatching wraps that outcome for done, which shows either an error dialog or an offer to open
 * the file. After close shuts the executor down, download no longer queues new jobs.
 */
package be.milenix.webview

import android.content.Intent
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Saves documents that the official site offers for download. The file is fetched on a
 * background thread with the page's cookies and user agent, kept in the app's files under
 * "documents", and offered to open through the app's file provider.
 */
class Documents(private val activity: MainActivity) {
    /**
     * One worker thread, so several confirmed downloads run one after another in the order they
     * were confirmed.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes. Both the declared content length and the running byte
     * count are compared against this value.
     */
    private val limit = 50L * 1024 * 1024

    fun download(view: WebView, url: String, userAgent: String?, disposition: String?, mime: String?) {
        val words = activity.words
        // A URL that is not official produces a message and nothing else: no dialog, no request,
        // no file.
        if (!UrlPolicy.official(url)) { activity.message(words.unavailable); return }
        // guessFileName combines the URL, the Content-Disposition header and the MIME type.
        // Slashes become underscores so the name stays a single entry inside "documents"; for
        // example, "a/b.pdf" is saved as "a_b.pdf".
        val name = URLUtil.guessFileName(url, disposition, mime).replace('/', '_')
        // Read here, before the dialog, and handed to the worker. It is null when the site has set
        // no cookie, and then no Cookie header is sent.
        val cookie = CookieManager.getInstance().getCookie(url)
        NativeDialog.show(activity, words.lang, "${words.save}\n\n$name", words.save, words.cancel, onPositive = {
            if (!executor.isShutdown) executor.execute {
                // runCatching catches any throwable from fetch, including TooLarge, so the worker
                // never dies silently and the UI thread always gets a result.
                val result = runCatching { fetch(url, userAgent, cookie, File(File(activity.filesDir, "documents"), name)) }
                // If the activity reports itself destroyed, the result is dropped and no dialog is
                // shown.
                activity.runOnUiThread { if (!activity.destroyed) done(view, result, mime) }
            }
        }, onDismiss = {})
    }

    /**
     * Marker type that lets done tell a size refusal apart from every other I/O failure.
     */
    private class TooLarge : IOException()

    private fun fetch(url: String, userAgent: String?, cookie: String?, file: File): File {
        val connection = URL(url).openConnection()
        userAgent?.let { connection.setRequestProperty("User-Agent", it) }
        cookie?.let { connection.setRequestProperty("Cookie", it) }
        /**
         * Reading responseCode sends the request. A 4xx or 5xx status fails here, before any file
         * exists. Connections that are not HTTP skip this check.
         */
        if (connection is HttpURLConnection && connection.responseCode >= 400) throw IOException("HTTP ${connection.responseCode}")
        /**
         * contentLengthLong is -1 when the server sends no length. That passes this check, and the
         * loop's byte count then enforces the limit instead.
         */
        if (connection.contentLengthLong > limit) throw TooLarge()
        /**
         * The result of mkdirs is ignored. If the folder cannot be made, opening the output stream
         * throws, and that exception is handled below.
         */
        file.parentFile?.mkdirs()
        try {
            connection.getInputStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        total += count
                        // Checked before the write, so the file never holds more than the limit.
                        // The 64 KiB chunk that pushes the total past 52,428,800 is discarded
                        // rather than written.
                        if (total > limit) throw TooLarge()
                        output.write(buffer, 0, count)
                    }
                }
            }
        } catch (e: IOException) {
            // Any IOException raised while streaming, TooLarge included, removes the partial file
            // before rethrowing to runCatching.
            file.delete()
            throw e
        }
        return file
    }

    private fun done(view: WebView, result: Result<File>, mime: String?) {
        val words = activity.words
        // The getOrElse lambda is inlined, so this return leaves done right after the error
        // dialog. TooLarge selects the limit message; anything else selects the generic failure
        // text.
        val file = result.getOrElse {
            NativeDialog.show(activity, words.lang, if (it is TooLarge) words.downloadLimit else words.failed, words.ok, onPositive = {}, onDismiss = {})
            return
        }
        view.announceForAccessibility(words.downloadComplete)
        // Open builds a content URI under the authority "<packageName>.files". It uses the
        // download's MIME type unless that is blank, in which case it asks the resolver for the
        // URI's type, and it grants the viewer read access.
        NativeDialog.show(activity, words.lang, "${words.saved}\n\n${words.savedBody}", words.open, words.ok, onPositive = {
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
            activity.safeStart(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime?.takeIf { it.isNotBlank() } ?: activity.contentResolver.getType(uri))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        }, onDismiss = {})
    }

    /**
     * shutdownNow discards queued jobs and interrupts the running one. download's isShutdown check
     * then stops new jobs from being queued.
     */
    fun close() = executor.shutdownNow()
}
