/*
 * Routes Android runtime permission requests from a WebView (media capture, geolocation) and from
 * native features (document camera, notifications) through one consent flow. Each request becomes
 * a Pending job with complete and reject callbacks. Only one job may exist at a time: enqueue
 * rejects newcomers while a job is pending or a system prompt is open, shows a localized consent
 * dialog, and on approval launches the platform prompt for whatever is still missing. Both the
 * dialog and the launcher result check that the top-level page is unchanged before completing. All
 * cancellation paths clear the shared pending and dialog state.
 */
package be.milenix.webview

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.net.URI

class NativePermissions(
    private val activity: ComponentActivity,
    private val topLevel: () -> String,
    private val language: () -> String
) {
    /**
     * Registered at construction, as registerForActivityResult requires, so this object must be
     * created before the activity is started. The grant map is ignored; each complete callback
     * re-reads the granted state itself.
     */
    private val launcher: ActivityResultLauncher<Array<String>> = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        platformBusy = false
        // A null pending means the job was cancelled while the system prompt was open, so the late
        // result is dropped.
        val job = pending ?: return@registerForActivityResult
        pending = null
        // If the user navigated from page A to page B during the prompt, the job captured A and is
        // rejected.
        if (job.page == topLevel() && !activity.isFinishing && !activity.isDestroyed) {
            job.complete()
        } else {
            job.reject()
        }
    }
    /**
     * The page field is the top-level URL when the job was created. The web field lets cancelled()
     * match a WebView request. The geo field marks location jobs for hideGeolocation and the
     * coarse-location shortcut.
     */
    private data class Pending(
        val page: String,
        val permissions: Array<String>,
        val complete: () -> Unit,
        val reject: () -> Unit,
        val web: PermissionRequest? = null,
        val geo: Boolean = false
    )

    private var pending: Pending? = null
    private var dialog: AlertDialog? = null
    /**
     * True from launcher.launch until the result callback runs.
     */
    private var platformBusy = false

    /**
     * Any language code other than nl or ar falls back to French.
     */
    private fun t(fr: String, nl: String, ar: String): String {
        return when (language()) {
            "nl" -> nl
            "ar" -> ar
            else -> fr
        }
    }

    fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    private fun enqueue(job: Pending, purpose: String) {
        // There is no queue: a second request while one is active is refused outright.
        if (pending != null || platformBusy || activity.isFinishing || activity.isDestroyed) {
            job.reject(); return
        }
        // The dialog is skipped only for a non-empty, fully granted set. An empty set, such as
        // notifications below API 33, still asks for consent.
        if (job.permissions.isNotEmpty() && job.permissions.all { granted(it) }) {
            if (job.page == topLevel()) job.complete() else job.reject(); return
        }
        pending = job
        // This is true only for a WebView request needing exactly RECORD_AUDIO, which selects the
        // microphone icon.
        val microphoneConsent = job.web != null &&
            job.permissions.contentEquals(arrayOf(Manifest.permission.RECORD_AUDIO))
        val title = t("Autorisation MileNix", "MileNix-toestemming", "إذن MileNix")
        val body = t(
            "Autoriser l’utilisation de cette fonctionnalité par le site ${URI(job.page).host} ?\n\n$purpose",
            "Deze functie toestaan voor de website ${URI(job.page).host}?\n\n$purpose",
            "هل تسمح للموقع ${URI(job.page).host} باستخدام هذه الميزة؟\n\n$purpose"
        )
        val alert = AlertDialog.Builder(activity, R.style.PhotoDialogTheme)
            .setTitle(title)
            .setMessage(body)
            .setNegativeButton(t("Refuser", "Weigeren", "رفض")) { _, _ -> cancelPending() }
            .setPositiveButton(t("Continuer", "Doorgaan", "متابعة")) { _, _ ->
                dialog = null
                // This guards against a stale dialog whose job was replaced or whose page was
                // navigated away from.
                if (pending !== job || job.page != topLevel()) {
                    cancelPending(); return@setPositiveButton
                }
                // Coarse location already granted is enough; no further platform request needed.
                val approximateStillAllowed = job.geo &&
                    granted(Manifest.permission.ACCESS_COARSE_LOCATION)
                // For example, with coarse location held and fine location denied, nothing is
                // requested and the job completes.
                val missing = if (approximateStillAllowed) {
                    emptyArray()
                } else {
                    job.permissions.filterNot(::granted).toTypedArray()
                }
                if (missing.isEmpty()) {
                    pending = null
                    job.complete()
                } else {
                    // This is set before launch so enqueue refuses new jobs while the system
                    // prompt is up.
                    platformBusy = true
                    try {
                        launcher.launch(missing)
                    } catch (_: Exception) {
                        platformBusy = false
                        cancelPending()
                    }
                }
            }.setOnCancelListener { cancelPending() }.show()
        // The buttons exist only after show(). The custom panel's footer actions click them, so
        // the listeners above still run.
        val negative = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
        val positive = alert.getButton(AlertDialog.BUTTON_POSITIVE)
        val panel = PhotoDialogView(activity, language())
        // The microphone icon is used for audio-only web requests, no icon for any camera request,
        // and the document icon otherwise.
        val icon: Int? = if (microphoneConsent) {
            R.drawable.ic_permission_microphone
        } else if (job.permissions.contains(Manifest.permission.CAMERA)) {
            null
        } else {
            R.drawable.ic_dialog_document
        }
        panel.heading(title, body, true, icon)
        panel.footer(
            listOf(t("Refuser", "Weigeren", "رفض"), t("Continuer", "Doorgaan", "متابعة")),
            listOf<() -> Unit>({ negative.performClick() }, { positive.performClick() }),
            true
        )
        panel.install(alert)
        dialog = alert
    }

    fun media(request: PermissionRequest) {
        val page = topLevel()
        if (!PermissionPolicy.allowed(request.origin.toString(), page)) { request.deny(); return }
        // Origin policy is checked against the page at request time and again when the job
        // completes.
        val resources = PermissionPolicy.media(request.resources)
        if (resources.isEmpty()) { request.deny(); return }
        // Every resource other than audio capture maps to the CAMERA permission.
        val permissions = resources.map { resource ->
            if (resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                Manifest.permission.RECORD_AUDIO
            } else {
                Manifest.permission.CAMERA
            }
        }.toTypedArray()
        val purpose = resources.joinToString(", ") {
            if (it == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                t("microphone", "microfoon", "الميكروفون")
            } else {
                t("caméra", "camera", "الكاميرا")
            }
        }
        enqueue(Pending(page, permissions, {
            // Only resources whose Android permission is now held are granted. For example, a
            // request for audio plus video with only camera allowed grants video alone.
            val allowed = resources.filter { resource ->
                if (resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                    granted(Manifest.permission.RECORD_AUDIO)
                } else {
                    granted(Manifest.permission.CAMERA)
                }
            }
            if (PermissionPolicy.allowed(request.origin.toString(), topLevel()) && allowed.isNotEmpty()) {
                request.grant(allowed.toTypedArray())
            } else {
                request.deny()
            }
        }, { request.deny() }, request), purpose)
    }

    fun geolocation(origin: String, callback: GeolocationPermissions.Callback) {
        val page = topLevel()
        // The retain argument is always false, so a decision is never remembered across requests.
        if (!PermissionPolicy.allowed(origin, page)) { callback.invoke(origin, false, false); return }
        enqueue(Pending(
            page,
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            {
                // Either coarse or fine location is enough to allow it.
                val allowed = PermissionPolicy.allowed(origin, topLevel()) &&
                    (granted(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                        granted(Manifest.permission.ACCESS_FINE_LOCATION))
                callback.invoke(origin, allowed, false)
            },
            { callback.invoke(origin, false, false) },
            geo = true
        ), t("position approximative ou précise", "geschatte of precieze locatie", "الموقع التقريبي أو الدقيق"))
    }

    fun captureCamera(onResult: (Boolean) -> Unit) {
        val page = topLevel()
        // Camera capture and notifications are offered only on pages that UrlPolicy.official
        // accepts.
        if (!UrlPolicy.official(page)) {
            onResult(false)
            return
        }
        enqueue(Pending(page, arrayOf(Manifest.permission.CAMERA), { onResult(granted(Manifest.permission.CAMERA)) }, { onResult(false) }),
            t("caméra pour capturer un document", "camera om een document vast te leggen", "الكاميرا لتصوير مستند"))
    }

    fun notifications(onResult: (Boolean) -> Unit) {
        val page = topLevel()
        if (!UrlPolicy.official(page)) {
            onResult(false)
            return
        }
        // Below API 33 no runtime permission exists. The empty array still shows the consent
        // dialog, and the result then depends only on areNotificationsEnabled.
        val missing = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray()
        enqueue(Pending(page, missing, {
            val permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                granted(Manifest.permission.POST_NOTIFICATIONS)
            onResult(permitted && NotificationManagerCompat.from(activity).areNotificationsEnabled())
        }, { onResult(false) }), t("notifications", "meldingen", "الإشعارات"))
    }

    fun cancelled(request: PermissionRequest) {
        // Reject is not invoked here, so request.deny is never called on a request the WebView has
        // already cancelled.
        if (pending?.web === request) { pending = null; dialog?.dismiss(); dialog = null }
    }

    fun hideGeolocation() {
        // Other kinds of job are left untouched.
        if (pending?.geo == true) cancelPending()
    }

    fun cancelPending() {
        // State is cleared before reject runs, so the reject callback sees no pending job or
        // dialog.
        val job = pending; pending = null; dialog?.dismiss(); dialog = null; job?.reject?.invoke()
    }
}
