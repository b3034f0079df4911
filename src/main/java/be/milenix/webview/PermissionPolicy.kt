/*
 * Grants web permission requests only when both origins pass the official-URL policy and share one
 * origin, and it passes on only audio and video capture resources, with duplicates removed.
 */
package be.milenix.webview

import android.webkit.PermissionRequest

object PermissionPolicy {
    fun allowed(origin: String, topLevel: String) =
        UrlPolicy.official(origin) && UrlPolicy.official(topLevel) && UrlPolicy.sameOrigin(origin, topLevel)

    fun media(resources: Array<String>) =
        resources.filter {
            it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
        }.distinct()
}
