/*
 * Runs a single camera capture for an official origin and hands the outcome back to its caller.
 * onCreate accepts only a content URI under this app's "<package>.files" authority. It then asks
 * NativePermissions for the camera and launches image or video capture into that URI with read and
 * write grants. captureStarted survives recreation, so a restored instance that never launched the
 * camera cancels rather than waiting.
 */
package be.milenix.webview

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

class CaptureActivity : ComponentActivity() {
    private var origin = ""
    private var language = "fr"
    private lateinit var output: Uri
    private lateinit var permissions: NativePermissions
    private var captureStarted = false
    /**
     * Success returns the output URI as data; any other code returns no data, and the activity
     * finishes either way.
     */
    private val capture = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        setResult(result.resultCode, if (result.resultCode == RESULT_OK) Intent().setData(output) else null); finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        origin = intent.getStringExtra("origin").orEmpty(); language = intent.getStringExtra("language")?:"fr"
        val requested = intent.data
        // Only accept output URIs from this app's own file provider.
        if (!UrlPolicy.official(origin) || requested == null || requested.scheme != "content" || requested.authority != "$packageName.files") {
            // Finishing without setResult leaves the caller with RESULT_CANCELED.
            finish(); return
        }
        output = requested
        // The lambdas read the fields when called, so they see the values set just above.
        permissions = NativePermissions(this, { origin }) { language }
        captureStarted = savedInstanceState?.getBoolean("captureStarted") == true
        if (savedInstanceState != null && !captureStarted) { setResult(Activity.RESULT_CANCELED); finish(); return }
        // Only a fresh start requests capture; a restored instance with captureStarted waits for
        // the pending result through capture.
        if (savedInstanceState == null) permissions.captureCamera { if (it) {
            val action = if (intent.getBooleanExtra("video", false)) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE
            // The ClipData copy of the URI lets the grant flags reach the camera app for
            // EXTRA_OUTPUT.
            val camera = Intent(action).putExtra(MediaStore.EXTRA_OUTPUT, output).apply { clipData = ClipData.newRawUri("capture", output); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
            try { captureStarted = true; capture.launch(camera) } catch (e: Exception) { setResult(Activity.RESULT_CANCELED); finish() }
        } else { setResult(Activity.RESULT_CANCELED); finish() } }
    }
    override fun onSaveInstanceState(outState: Bundle) { outState.putBoolean("captureStarted", captureStarted); super.onSaveInstanceState(outState) }
    /**
     * The guard covers the early finish paths that return before permissions is assigned.
     */
    override fun onDestroy() { if (::permissions.isInitialized) permissions.cancelPending(); super.onDestroy() }
}
