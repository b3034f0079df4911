/*
 * Starts MainActivity under Robolectric twice: once with the intro not yet seen and once with it
 * already seen. Each run prints the class names of the screen's top-level views and the URL the
 * WebView was asked to load, and saves a PNG of the window under target. Nothing is asserted; the
 * output is meant to be inspected.
 */
package be.milenix.webview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the app as the README says: `mvn -q test -Dtest=AppStart`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [SafeBrowsingWebView::class])
class AppStart {
    private fun start(name: String) {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Running the main looper lets work posted during setup take effect before the screen is
        // examined.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val screens = (0 until root.childCount).map { root.getChildAt(it).javaClass.simpleName }
        println("$name: screen ${screens.joinToString()}; WebView asked to load ${activity.web?.let { shadowOf(it).lastLoadedUrl }}")
        val decor = activity.window.decorView
        // Sizes are clamped to at least 1 because createBitmap rejects a zero width or height,
        // which a window that was never laid out can report.
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$name: screenshot target/$name.png")
    }

    @Test
    fun firstRun() = start("first-run")

    @Test
    fun returningUser() {
        // commit writes synchronously, so the activity built next already sees the intro as seen.
        RuntimeEnvironment.getApplication().getSharedPreferences("milenix", Context.MODE_PRIVATE)
            .edit().putBoolean("introduced", true).commit()
        start("returning-user")
    }
}
