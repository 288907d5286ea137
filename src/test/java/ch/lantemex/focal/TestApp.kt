/*
 * Holds shared helpers that drive the app in Robolectric tests. start launches a fresh
 * MainActivity after clearing the cached view model factory. The tap helpers click tabs, action
 * bar items and dialog buttons, and each then calls idle so queued main-thread work and navigation
 * finish before the caller checks anything. storeEntry and writeImage seed data through
 * PhotosViewModel and write image files beside it, so a test can prepare a day before calling
 * start.
 */
package ch.lantemex.focal

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ActionMenuView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.preference.PreferenceManager
import ch.lantemex.focal.ui.photos.PhotosViewModel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.LocalDate

/** Starts the app as a person does and reaches its screens the way a person would. */
object TestApp {
    /**
     * Because this is a getter, each use reads the current test's application rather than one kept
     * from an earlier test.
     */
    val context get() = RuntimeEnvironment.getApplication()

    fun setPreference(key: Int, value: String) {
        // The key is a string resource, so it is resolved first. commit writes synchronously, so
        // the value is in place before the next start.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(key), value).commit()
    }

    fun start(): MainActivity {
        // The view model factory keeps the first application it sees, which under Robolectric is
        // an earlier test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun navController(activity: MainActivity): NavController = activity.findNavController(R.id.nav_host_fragment_activity_main)

    /**
     * The nav host's primary navigation fragment is the screen now shown. The cast is unchecked,
     * so a wrong T shows up as a ClassCastException where the caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> fragment(activity: MainActivity): T =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_activity_main)!!
            .childFragmentManager.primaryNavigationFragment as T

    fun tapTab(activity: MainActivity, tab: Int) {
        activity.findViewById<View>(tab).performClick()
        idle()
    }

    /**
     * Searches the whole window tree and takes the first ActionMenuView; first() throws if there
     * is none.
     */
    private fun menu(activity: MainActivity) = descendants(activity.window.decorView).filterIsInstance<ActionMenuView>().first().menu

    /** Taps an item of the action bar's menu. */
    fun tapMenu(activity: MainActivity, item: Int) {
        // Runs the item by its id as a tap would, with flag 0 asking for no special behaviour.
        menu(activity).performIdentifierAction(item, 0)
        idle()
    }

    fun menuItem(activity: MainActivity, item: Int) = menu(activity).findItem(item)!!

    fun descendants(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else emptyList()

    /**
     * Acts on the newest dialog shown; the cast fails if that dialog is not an appcompat
     * AlertDialog.
     */
    fun tapDialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    /** Stores an entry through the app's view model, with image files named as DayFragment names them. */
    fun storeEntry(date: LocalDate, title: String, description: String, image: String = "", color: Int = Color.RED) {
        PhotosViewModel(context).setNewEntry(date, title, description, image)
        // An empty image name means a text-only entry, so no files are written.
        if (image != "") {
            // For image "photo.jpg" this writes "<date>_photo.jpg" at 1500 px square and
            // "<date>_photo.jpg_thumb" at 300 px.
            writeImage(File(context.filesDir, "${date}_$image"), 1500, color)
            writeImage(File(context.filesDir, "${date}_${image}_thumb"), 300, color)
        }
    }

    fun writeImage(file: File, size: Int, color: Int) {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        // The bitmap is one solid colour, so after JPEG at quality 90 its pixels stay near that
        // colour, which the calendar pixel check depends on.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
}
