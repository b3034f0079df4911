package be.milenix.webview

/** Categories of page load failures. */
internal enum class FailureKind { OFFLINE, TEMPORARY, SERVER, CERTIFICATE, BLOCKED, RENDERER }
