package be.milenix.webview

/** The small, immutable colour set used by the dialog windows. */
internal data class DialogColors(
    val surface: Int,
    val text: Int,
    val muted: Int,
    val border: Int,
    val secondary: Int,
    val danger: Int,
    val dangerSurface: Int,
) {
    companion object {
        private val light = DialogColors(
            surface = 0xffffffff.toInt(),
            text = 0xff10151b.toInt(),
            muted = 0xff59616b.toInt(),
            border = 0xffd9dde2.toInt(),
            secondary = 0xfff3f4f6.toInt(),
            danger = 0xffd82336.toInt(),
            dangerSurface = 0xffffe5e8.toInt(),
        )

        private val dark = DialogColors(
            surface = 0xff0b1218.toInt(),
            text = 0xfff5f7fa.toInt(),
            muted = 0xffbecad6.toInt(),
            border = 0xff384e5f.toInt(),
            secondary = 0xff101f2b.toInt(),
            danger = 0xffff6573.toInt(),
            dangerSurface = 0xff481822.toInt(),
        )

        fun of(dark: Boolean): DialogColors = if (dark) Companion.dark else light
    }
}
