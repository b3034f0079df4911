package be.milenix.webview

/** A single failed page load reported by the WebView. */
internal data class LoadFailure(
    val url: String,
    val kind: FailureKind,
    val method: String = "GET",
    val status: Int? = null,
) {
    val recoverOnConnection: Boolean
        get() = method == "GET" && kind in
            setOf(FailureKind.OFFLINE, FailureKind.TEMPORARY)
}
