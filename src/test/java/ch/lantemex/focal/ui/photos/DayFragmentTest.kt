/*
 * Tests the day screen's editing, image import, leaving, favorite and delete flows. Each test
 * opens today's day from the calendar and reads results back through a new PhotosViewModel and the
 * files in filesDir. openToday must run first in each test, because it sets the activity that
 * every helper uses. Images come in through cropImage, which taps the image, captures the started
 * cropper request and answers it with a Robolectric result that holds a generated JPEG. Dialog
 * buttons mean different things in the cancel, leave and delete dialogs, so each test names the
 * role it expects.
 */
package ch.lantemex.focal.ui.photos

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ch.lantemex.focal.MainActivity
import ch.lantemex.focal.R
import ch.lantemex.focal.TestApp
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageOptions
import com.prolificinteractive.materialcalendarview.CalendarDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.LocalDate
import java.util.Random

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DayFragmentTest {
    private val today = LocalDate.now()
    /**
     * A getter, so each read builds a new PhotosViewModel on the current application.
     */
    private val model get() = PhotosViewModel(TestApp.context)
    /**
     * Set by openToday; any helper used before that throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    /** Opens today's Day screen from the calendar: tapping the selected day opens it. */
    private fun openToday() {
        activity = TestApp.start()
        // Start selects today, and tapping the already selected day opens it.
        activity.findViewById<View>(R.id.material_calendar_view)
            .findViewWithTag<TextView>(CalendarDay.from(today.year, today.monthValue, today.dayOfMonth)).performClick()
        TestApp.idle()
        assertEquals(R.id.navigation_day, destination())
    }

    private fun destination() = TestApp.navController(activity).currentDestination?.id
    private fun title() = activity.findViewById<EditText>(R.id.text_title)
    private fun description() = activity.findViewById<EditText>(R.id.text_description)
    /**
     * Stored files are named "<date>_<name>", with the date in LocalDate's ISO form.
     */
    private fun file(name: String) = File(TestApp.context.filesDir, "${today}_$name")
    private fun up() {
        // Simulates a tap on the action bar's Up item, android.R.id.home.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        TestApp.idle()
    }
    private fun back() {
        // Goes through the back dispatcher, so any callback registered there sees it as it would a
        // system back.
        activity.onBackPressedDispatcher.onBackPressed()
        TestApp.idle()
    }

    /** Taps the empty image and hands in what the cropper returns: a cropped JPEG and its URI. */
    private fun cropImage(name: String): Intent {
        activity.findViewById<View>(R.id.image_day).performClick()
        // The tap starts the cropper, and nextStartedActivity takes that intent off Robolectric's
        // queue so it can be answered.
        val request = shadowOf(activity).nextStartedActivity
        val cropped = File(TestApp.context.cacheDir, name)
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        val random = Random(1)
        // Seeded random pixels with alpha forced to 0xff compress poorly and the same way on every
        // run, so file size follows the quality setting.
        for (x in 0 until 400) for (y in 0 until 400) bitmap.setPixel(x, y, random.nextInt() or (0xff shl 24))
        cropped.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        // Both the original and the cropped URI point at the generated file.
        val result = CropImage.ActivityResult(Uri.fromFile(cropped), Uri.fromFile(cropped), null, floatArrayOf(), Rect(), 0, Rect(), 1)
        // RESULT_OK, with the result under CROP_IMAGE_EXTRA_RESULT, is answered to the exact
        // request that was started.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result))
        TestApp.idle()
        return request
    }

    @Test
    fun editAndSaveANewDay() {
        openToday()
        // With no date format preference, the title is the ISO date.
        assertEquals(today.toString(), activity.supportActionBar?.title)
        TestApp.tapMenu(activity, R.id.feed_edit)
        // Edit mode swaps the edit item for save.
        assertTrue(TestApp.menuItem(activity, R.id.feed_save).isVisible)
        assertFalse(TestApp.menuItem(activity, R.id.feed_edit).isVisible)
        title().setText("A title")
        description().setText("A description")
        TestApp.tapMenu(activity, R.id.feed_save)

        // Saving without an image stores an empty image name.
        assertEquals(listOf("A title", "A description", ""), listOf(model.getTitle(today), model.getDescription(today), model.getImage(today)))
        assertTrue(TestApp.menuItem(activity, R.id.feed_edit).isVisible)
        assertTrue(TestApp.menuItem(activity, R.id.feed_favorite).isVisible)
    }

    @Test
    fun croppedImageIsStoredWithItsThumbnailAndOpensThePhotoScreen() {
        TestApp.setPreference(R.string.key_date_format, TestApp.context.getString(R.string.ddmmyyyy))
        openToday()
        // With the ddmmyyyy setting, for example day 5 of month 3 is shown as "05.03.<year>".
        assertEquals(String.format("%02d.%02d.%d", today.dayOfMonth, today.monthValue, today.year), activity.supportActionBar?.title)
        val request = cropImage("crop.jpg")
        val options = request.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE)!!
            .getParcelable<CropImageOptions>(CropImage.CROP_IMAGE_EXTRA_OPTIONS)!!
        // The camera is left out of the cropper's sources by default.
        assertFalse(options.imageSourceIncludeCamera)

        assertEquals("crop.jpg", model.getImage(today))
        // The 400 px crop is stored as a 1500 px image and a 300 px thumbnail.
        assertEquals(1500, BitmapFactory.decodeFile(file("crop.jpg").path).width)
        assertEquals(300, BitmapFactory.decodeFile(file("crop.jpg_thumb").path).width)
        assertEquals(1500, (activity.findViewById<ImageView>(R.id.image_day).drawable as BitmapDrawable).bitmap.width)
        TestApp.tapMenu(activity, R.id.feed_save)

        activity.findViewById<View>(R.id.image_day).performClick()
        TestApp.idle()
        assertEquals(R.id.navigation_photo, destination())
        val photo = activity.findViewById<ImageView>(R.id.imageView)
        assertEquals(1500, (photo.drawable as BitmapDrawable).bitmap.width)
        // The photo's transition name matches the day image's, which the shared element transition
        // pairs on.
        assertEquals(activity.getString(R.string.day_image), photo.transitionName)
        // The photo screen hides the bottom navigation.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.nav_view).visibility)
    }

    @Test
    fun cameraIsOfferedWhenCameraImportsAreOn() {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(TestApp.context).edit()
            .putBoolean(TestApp.context.getString(R.string.key_camera), true).commit()
        openToday()
        val options = cropImage("crop.jpg").getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE)!!
            .getParcelable<CropImageOptions>(CropImage.CROP_IMAGE_EXTRA_OPTIONS)!!
        assertTrue(options.imageSourceIncludeCamera)
    }

    @Test
    fun imagesAreStoredAtTheChosenQuality() {
        openToday()
        // The first pick enters edit mode, where a tap on the image picks again.
        val sizes = listOf(R.string.quality_less, R.string.quality_compromise, R.string.quality_more).map {
            TestApp.setPreference(R.string.key_quality, TestApp.context.getString(it))
            cropImage("q$it.jpg")
            // Each quality uses its own file name, so every size is measured on its own file.
            file("q$it.jpg").length()
        }
        // The list of sizes is the failure message, so all three values show up if less <
        // compromise < more does not hold.
        assertTrue(sizes.toString(), sizes[0] < sizes[1] && sizes[1] < sizes[2])
    }

    @Test
    fun cancelAsksOnlyWhenAStoredEntryChanged() {
        openToday()
        TestApp.tapMenu(activity, R.id.feed_edit)
        title().setText("Typed")
        // Clears earlier dialogs so the null check below sees only what this cancel does.
        ShadowDialog.reset()
        TestApp.tapMenu(activity, R.id.feed_cancel)
        // No entry exists: the edit is dropped without a dialog.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("", title().text.toString())
        // Cancel on a day without an entry stores nothing.
        assertFalse(model.entryExists(today))

        // Stored while the day screen is open; this is the entry that cancel restores below.
        TestApp.storeEntry(today, "Stored", "")
        TestApp.tapMenu(activity, R.id.feed_edit)
        title().setText("Changed")
        TestApp.tapMenu(activity, R.id.feed_cancel)
        // Positive keeps editing with the typed text.
        TestApp.tapDialogButton(BUTTON_POSITIVE)
        assertEquals("Changed", title().text.toString())
        TestApp.tapMenu(activity, R.id.feed_cancel)
        // Negative drops the change, shows the stored title again and leaves edit mode.
        TestApp.tapDialogButton(BUTTON_NEGATIVE)
        assertEquals("Stored", title().text.toString())
        assertEquals("Stored", model.getTitle(today))
        assertTrue(TestApp.menuItem(activity, R.id.feed_edit).isVisible)
    }

    @Test
    fun backAndUpLeaveAtOnceWhenNothingChanged() {
        openToday()
        back()
        // With nothing changed, back returns to the calendar at once, with no dialog.
        assertEquals(R.id.navigation_calendar, destination())
        activity.findViewById<View>(R.id.imageView).performClick()
        TestApp.idle()
        TestApp.tapMenu(activity, R.id.feed_edit)
        // Entering edit mode alone is not a change, so Up also leaves at once and the navigation
        // bar reappears.
        up()
        assertEquals(R.id.navigation_calendar, destination())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nav_view).visibility)
    }

    @Test
    fun backAsksAndSaves() {
        openToday()
        TestApp.tapMenu(activity, R.id.feed_edit)
        title().setText("Saved on back")
        back()
        // Back after a change stays on the day until the dialog is answered, and negative saves.
        assertEquals(R.id.navigation_day, destination())
        TestApp.tapDialogButton(BUTTON_NEGATIVE)
        assertEquals("Saved on back", model.getTitle(today))
    }

    @Test
    fun upAsksAndSaves() {
        openToday()
        TestApp.tapMenu(activity, R.id.feed_edit)
        description().setText("Saved on up")
        up()
        TestApp.tapDialogButton(BUTTON_NEGATIVE)
        assertEquals("Saved on up", model.getDescription(today))
        // After saving, Up continues to the calendar.
        assertEquals(R.id.navigation_calendar, destination())
    }

    @Test
    fun discardOnADayWithoutAnEntryLeavesNothing() {
        openToday()
        TestApp.tapMenu(activity, R.id.feed_edit)
        title().setText("Not kept")
        back()
        // Neutral discards the change, and since nothing was stored, no entry is created.
        TestApp.tapDialogButton(BUTTON_NEUTRAL)
        assertEquals(R.id.navigation_calendar, destination())
        assertFalse(model.entryExists(today))

        activity.findViewById<View>(R.id.imageView).performClick()
        TestApp.idle()
        TestApp.tapMenu(activity, R.id.feed_edit)
        title().setText("Not kept either")
        up()
        TestApp.tapDialogButton(BUTTON_NEUTRAL)
        assertEquals(R.id.navigation_calendar, destination())
        assertFalse(model.entryExists(today))
    }

    @Test
    fun discardRestoresTheStoredEntryAndDropsPickedImages() {
        TestApp.storeEntry(today, "Old", "Old text", "old.jpg")
        openToday()
        TestApp.tapMenu(activity, R.id.feed_edit)
        title().setText("New")
        cropImage("new.jpg")
        up()
        TestApp.tapDialogButton(BUTTON_NEUTRAL)
        // Discard keeps the stored title and image name.
        assertEquals(listOf("Old", "old.jpg"), listOf(model.getTitle(today), model.getImage(today)))
        // The newly cropped file is deleted, while the stored image stays.
        assertFalse(file("new.jpg").exists())
        assertTrue(file("old.jpg").exists())
    }

    @Test
    fun favoriteTogglesTheFlagAndIcon() {
        TestApp.storeEntry(today, "Title", "")
        openToday()
        TestApp.tapMenu(activity, R.id.feed_favorite)
        assertTrue(model.isFavorite(today))
        val icon = TestApp.menuItem(activity, R.id.feed_favorite).icon
        TestApp.tapMenu(activity, R.id.feed_favorite)
        assertFalse(model.isFavorite(today))
        // Each toggle sets a different icon object, which is compared by identity.
        assertTrue(icon !== TestApp.menuItem(activity, R.id.feed_favorite).icon)
    }

    @Test
    fun deleteImageOnlyKeepsTheText() {
        TestApp.storeEntry(today, "Title", "", "photo.jpg")
        openToday()
        TestApp.tapMenu(activity, R.id.feed_delete)
        // In the delete dialog, negative removes only the image and its thumbnail.
        TestApp.tapDialogButton(BUTTON_NEGATIVE)
        assertEquals(listOf("Title", ""), listOf(model.getTitle(today), model.getImage(today)))
        assertFalse(file("photo.jpg").exists() || file("photo.jpg_thumb").exists())
    }

    @Test
    fun deleteImageOfAnEntryWithoutTextRemovesTheEntry() {
        TestApp.storeEntry(today, "", "", "photo.jpg")
        openToday()
        TestApp.tapMenu(activity, R.id.feed_delete)
        TestApp.tapDialogButton(BUTTON_NEGATIVE)
        // With an empty title and description, removing the image leaves no entry.
        assertFalse(model.entryExists(today))
    }

    @Test
    fun deleteDayRemovesTheEntryAndItsFiles() {
        TestApp.storeEntry(today, "Title", "Text", "photo.jpg")
        openToday()
        TestApp.tapMenu(activity, R.id.feed_delete)
        // Neutral deletes the whole day, including both image files.
        TestApp.tapDialogButton(BUTTON_NEUTRAL)
        assertFalse(model.entryExists(today))
        assertFalse(file("photo.jpg").exists() || file("photo.jpg_thumb").exists())
        // Delete is hidden once the day has no entry, and the title field is cleared.
        assertFalse(TestApp.menuItem(activity, R.id.feed_delete).isVisible)
        assertEquals("", title().text.toString())
    }
}
