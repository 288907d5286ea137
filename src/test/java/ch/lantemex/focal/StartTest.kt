/*
 * Launches the main activity under Robolectric, with native graphics on a fixed 411 by 800 dp
 * xhdpi screen. It checks that the app opens on the calendar, with four bottom tabs in order and
 * the calendar title. It then renders the window into a PNG file.
 */
package ch.lantemex.focal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.navigation.findNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start (J1); it also draws the window into target/start.png, the README's start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
class StartTest {
    @Test
    fun startShowsCalendarAndFourTabs() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Draining the main looper lets the navigation host reach its start destination before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle()

        val menu = activity.findViewById<BottomNavigationView>(R.id.nav_view).menu
        assertEquals(
            listOf(R.id.navigation_calendar, R.id.navigation_feed, R.id.navigation_favorites, R.id.navigation_settings),
            (0 until menu.size()).map { menu.getItem(it).itemId })
        assertEquals(R.id.navigation_calendar, activity.findNavController(R.id.nav_host_fragment_activity_main).currentDestination?.id)
        assertEquals(activity.getString(R.string.title_calendar), activity.supportActionBar?.title)

        val window = activity.window.decorView
        // The size comes from the qualifiers: 411 dp at xhdpi's 2x density should give a window
        // 822 px wide.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val file = File("target/start.png")
        // PNG is lossless, so the quality value 100 has no effect. The relative path resolves
        // against the test's working directory.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The app's window: ${file.absolutePath}")
    }
}
