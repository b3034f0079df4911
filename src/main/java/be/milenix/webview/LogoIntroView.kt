/*
 * Plays a muted intro video from a raw resource, full screen, then fades the view out and calls
 * onFinished once the video has ended or failed and siteReady() has also been called. When the
 * TextureView's surface becomes available, a MediaPlayer is created and prepared asynchronously.
 * The prepared, completion and error callbacks update shared flags, and finishWhenReady() checks
 * those flags, showing a spinner while the site is still loading. pause() and resume() follow the
 * host's lifecycle through the active flag. release() runs on detach or when the surface is
 * destroyed; it sets disposed, which makes every later callback do nothing.
 */
package be.milenix.webview

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import kotlin.math.min

class LogoIntroView(
    context: Context,
    private val onFinished: () -> Unit,
) : FrameLayout(context), TextureView.SurfaceTextureListener {
    private val texture = TextureView(context)
    /**
     * This white layer sits above the texture and hides it until the player reports that the first
     * frame has rendered.
     */
    private val cover = View(context).apply { setBackgroundColor(Color.WHITE) }
    private val progress = ProgressBar(context).apply {
        visibility = View.GONE
        indeterminateTintList = ColorStateList.valueOf(0xFFFFD200.toInt())
        contentDescription = "Chargement de MileNix"
    }
    private var player: MediaPlayer? = null
    private var ready = false
    private var ended = false
    private var finishing = false
    private var disposed = false
    private var prepared = false
    private var active = true
    /**
     * These defaults are used only if the surface size changes before the player has reported the
     * real video size.
     */
    private var videoWidth = 720
    private var videoHeight = 1080

    init {
        setBackgroundColor(Color.WHITE)
        isClickable = true
        contentDescription = "Présentation MileNix"
        texture.isOpaque = false
        texture.surfaceTextureListener = this
        addView(texture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(cover, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val size = (32 * resources.displayMetrics.density).toInt()
        addView(
            progress,
            LayoutParams(size, size, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).also {
                it.bottomMargin = size
            },
        )
    }

    fun siteReady() {
        ready = true
        finishWhenReady()
    }

    fun pause() {
        active = false
        // Before preparation finishes, only the active flag changes; the prepared listener reads
        // it to decide whether to start playback.
        if (prepared && !ended) runCatching { player?.pause() }
    }

    fun resume() {
        active = true
        if (prepared && !ended) runCatching { player?.start() }
    }

    private fun finishWhenReady() {
        // Nothing happens until the video has ended. After that, the view waits for siteReady(),
        // and the finishing flag stops a second fade or a second onFinished call.
        if (disposed || finishing || !ended) return
        if (!ready) {
            progress.visibility = View.VISIBLE
            return
        }
        finishing = true
        progress.visibility = View.GONE
        animate().alpha(0f).setDuration(160).withEndAction {
            // If the view was released during the 160 ms fade, onFinished is skipped, because
            // onSurfaceTextureDestroyed may already have called it.
            if (!disposed) onFinished()
        }.start()
    }

    private fun fit() {
        if (width <= 0 || height <= 0) return
        // The video is fitted inside the view without distortion. For example, a 1080×1920 view
        // and a 720×1080 video give scale = min(1.5, 1.778) = 1.5. The matrix scales are then x =
        // 720·1.5/1080 = 1.0 and y = 1080·1.5/1920 = 0.84375, so the video is letterboxed and
        // centred.
        val scale = min(width.toFloat() / videoWidth, height.toFloat() / videoHeight)
        val matrix = Matrix().apply {
            setScale(videoWidth * scale / width, videoHeight * scale / height, width / 2f, height / 2f)
        }
        texture.setTransform(matrix)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        if (disposed) return
        player = MediaPlayer().apply {
            setOnPreparedListener { mediaPlayer ->
                if (disposed) return@setOnPreparedListener
                prepared = true
                // Clamping to at least 1 prevents a division by zero in fit() if the player
                // reports a zero size.
                this@LogoIntroView.videoWidth = mediaPlayer.videoWidth.coerceAtLeast(1)
                this@LogoIntroView.videoHeight = mediaPlayer.videoHeight.coerceAtLeast(1)
                fit()
                if (active) mediaPlayer.start()
            }
            setOnInfoListener { _, what, _ ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) cover.visibility = GONE
                false
            }
            setOnCompletionListener {
                ended = true
                finishWhenReady()
            }
            setOnErrorListener { _, _, _ ->
                ended = true
                finishWhenReady()
                // Returning true marks the error as handled, so the completion listener does not
                // also fire.
                true
            }
            try {
                val videoSurface = Surface(surface)
                try {
                    setSurface(videoSurface)
                } finally {
                    videoSurface.release()
                }
                resources.openRawResourceFd(R.raw.logo_intro).use { asset ->
                    setDataSource(asset.fileDescriptor, asset.startOffset, asset.length)
                }
                isLooping = false
                setVolume(0f, 0f)
                prepareAsync()
            } catch (_: Exception) {
                // Any setup failure is treated as the end of the video, so the intro can still be
                // dismissed once the site is ready.
                ended = true
                finishWhenReady()
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        fit()
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // If the surface disappears before the fade has started, the intro finishes immediately
        // instead of waiting.
        if (!disposed && !finishing) {
            finishing = true
            onFinished()
        }
        release()
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    private fun release() {
        // This runs from both surface destruction and detach; the disposed guard makes the second
        // call do nothing.
        if (disposed) return
        disposed = true
        animate().cancel()
        // The listeners are cleared before release so that no queued callback can reach this view
        // afterwards.
        player?.setOnPreparedListener(null)
        player?.setOnCompletionListener(null)
        player?.setOnErrorListener(null)
        player?.setOnInfoListener(null)
        runCatching { player?.release() }
        player = null
    }

    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }
}
