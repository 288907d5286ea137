/*
 * Robolectric tests of the settings screen and of SettingsFragment's static helpers. The screen is
 * reached through the settings tab, and preferences are found by their string-resource keys,
 * clicked and idled. Export and import run against the ExternalStorageProvider stub over a
 * temporary folder. The system picker's answer is delivered by hand through the activity shadow.
 * Every helper that touches activity needs openSettings, directly or through export, to have run
 * first in the same test.
 */
package ch.lantemex.focal.ui.settings

import android.Manifest
import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.provider.DocumentsContract
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import ch.lantemex.focal.MainActivity
import ch.lantemex.focal.R
import ch.lantemex.focal.TestApp
import ch.lantemex.focal.ui.photos.PhotosViewModel
import com.android.externalstorage.ExternalStorageProvider
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val context get() = TestApp.context
    private val day = LocalDate.of(2024, 5, 17)
    /**
     * Set only by openSettings; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    private fun openSettings(): SettingsFragment {
        activity = TestApp.start()
        TestApp.tapTab(activity, R.id.navigation_settings)
        return TestApp.fragment(activity)
    }

    /**
     * key is a string resource id, resolved to the preference key; a missing preference fails the
     * test at the not-null assertion.
     */
    private fun <T : Preference> preference(fragment: SettingsFragment, key: Int): T = fragment.findPreference(context.getString(key))!!

    private fun click(fragment: SettingsFragment, key: Int) {
        preference<Preference>(fragment, key).performClick()
        // Idling runs what the click posted, such as dialogs, navigation or started activities.
        TestApp.idle()
    }

    /** The system's folder or file picker is another program: its answer is handed in. */
    private fun answerPicker(data: Intent) {
        // nextStartedActivity takes the picker intent the fragment started, and receiveResult
        // returns RESULT_OK with data to the activity's result path.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, data)
        TestApp.idle()
    }

    private fun documentsFolder(): File {
        // Registers the stub provider under its authority with the MANAGE_DOCUMENTS permissions.
        // The temporary directory's path then serves as a document id, which the stub treats as a
        // file path.
        Robolectric.buildContentProvider(ExternalStorageProvider::class.java).create(ProviderInfo().apply {
            authority = ExternalStorageProvider.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
        return Files.createTempDirectory("documents").toFile()
    }

    private fun export(folder: File): File {
        val fragment = openSettings()
        click(fragment, R.string.key_export)
        answerPicker(Intent().setData(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, folder.path)))
        // single() also asserts that the export wrote exactly one file into the folder.
        return folder.listFiles()!!.single()
    }

    private fun import(fragment: SettingsFragment, folder: File, archive: File) {
        click(fragment, R.string.key_import)
        // The test taps the negative button of the dialog the click opens and relies on the flow
        // going on to the picker, so answerPicker finds a started activity.
        TestApp.tapDialogButton(BUTTON_NEGATIVE)
        val tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, folder.path)
        // The archive's path is its document id under the folder's tree.
        answerPicker(Intent().setData(DocumentsContract.buildDocumentUriUsingTree(tree, archive.path)))
    }

    private fun deleteAll(fragment: SettingsFragment) {
        click(fragment, R.string.key_delete_all)
        TestApp.tapDialogButton(BUTTON_NEGATIVE)
    }

    @Test
    fun themeIsAppliedAtOnceAndAtTheNextStart() {
        val fragment = openSettings()
        val theme = preference<ListPreference>(fragment, R.string.key_theme)
        // callChangeListener only reports acceptance and applies the theme; the value is not
        // stored. Storing light directly below is what the next start must read.
        assertTrue(theme.callChangeListener(context.getString(R.string.dark)))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        theme.value = context.getString(R.string.light)
        TestApp.start()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        TestApp.setPreference(R.string.key_theme, context.getString(R.string.system))
        TestApp.start()
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun cameraSwitchFollowsThePermission() {
        val fragment = openSettings()
        val camera = preference<SwitchPreference>(fragment, R.string.key_camera)
        camera.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The denied result is delivered by hand, and the switch must stay off.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertFalse(camera.isChecked)

        // Once the permission is granted, clicks toggle the switch without another request.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        camera.performClick()
        assertTrue(camera.isChecked)
        camera.performClick()
        assertFalse(camera.isChecked)
    }

    @Test
    fun exportWritesTheDatabaseAndTheImagesIntoTheChosenFolder() {
        TestApp.storeEntry(day, "Title", "Text", "a.jpg")
        val zip = export(documentsFolder())
        // For example focal-20240517-103000.zip; the name is also the failure message.
        assertTrue(zip.name, Regex("focal-\\d{8}-\\d{6}\\.zip").matches(zip.name))
        val names = ZipFile(zip).use { file -> file.entries().toList().map { it.name }.toSet() }
        // The database sits under databases/, and each image plus its _thumb under files/,
        // prefixed with the ISO date, e.g. files/2024-05-17_a.jpg.
        assertEquals(setOf("databases/feed.sqlite", "files/${day}_a.jpg", "files/${day}_a.jpg_thumb"), names)
        assertEquals(context.getString(R.string.export_completed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun importBringsBackWhatDeleteAllRemoved() {
        TestApp.storeEntry(day, "Title", "Text", "a.jpg")
        val folder = documentsFolder()
        val zip = export(folder)
        // Reuses the activity that export opened.
        val fragment = TestApp.fragment<SettingsFragment>(activity)

        deleteAll(fragment)
        assertEquals(context.getString(R.string.delete_completed), ShadowToast.getTextOfLatestToast())
        assertFalse(PhotosViewModel(context).entryExists(day))
        // Delete all must also empty filesDir.
        assertEquals(0, context.filesDir.listFiles()!!.size)

        import(fragment, folder, zip)
        assertEquals(context.getString(R.string.import_completed), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Title", "a.jpg"), listOf(PhotosViewModel(context).getTitle(day), PhotosViewModel(context).getImage(day)))
        assertEquals(setOf("${day}_a.jpg", "${day}_a.jpg_thumb"), context.filesDir.list()!!.toSet())
    }

    @Test
    fun importOfADamagedOrUnrelatedArchiveKeepsWhatIsStored() {
        TestApp.storeEntry(day, "Title", "Text", "a.jpg")
        val folder = documentsFolder()
        val zip = export(folder)
        // Keeps only the first half of the exported bytes, which cuts off the end of the zip,
        // where its central directory lies.
        val damaged = File(folder, "damaged.zip").apply { writeBytes(zip.readBytes().copyOf(zip.length().toInt() / 2)) }
        val unrelated = File(folder, "notes.zip")
        // Holds no databases/feed.sqlite entry, only an unrelated file.
        ZipOutputStream(unrelated.outputStream()).use { it.putNextEntry(ZipEntry("files/notes.txt")); it.write("notes".toByteArray()) }

        for (archive in listOf(damaged, unrelated)) {
            import(TestApp.fragment(activity), folder, archive)
            // Both archives must fail with this toast prefix and leave the stored entry and both
            // files as they were.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error in import"))
            assertEquals("Title", PhotosViewModel(context).getTitle(day))
            assertEquals(setOf("${day}_a.jpg", "${day}_a.jpg_thumb"), context.filesDir.list()!!.toSet())
        }
    }

    @Test
    fun aboutAndLicensesOpenTheirPages() {
        var fragment = openSettings()
        click(fragment, R.string.key_about)
        assertEquals(R.id.navigation_about, TestApp.navController(activity).currentDestination?.id)
        // The bottom navigation is hidden on the about page and shows again after going back.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.nav_view).visibility)
        val texts = TestApp.descendants(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.containsAll(listOf(R.string.app_name, R.string.focal_is_foss, R.string.focal_repo).map { context.getString(it) }))
        activity.onBackPressedDispatcher.onBackPressed()
        TestApp.idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nav_view).visibility)

        fragment = TestApp.fragment(activity)
        click(fragment, R.string.key_licenses)
        assertEquals(R.id.navigation_license, TestApp.navController(activity).currentDestination?.id)
        // Waits in real time before idling, so work off the main looper can fill the license list.
        Thread.sleep(500)
        TestApp.idle()
        val list = TestApp.descendants(activity.findViewById(R.id.license_fragment_view)).filterIsInstance<RecyclerView>().first()
        assertTrue(list.adapter!!.itemCount > 10)
        val shown = TestApp.descendants(list).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(shown.toString(), shown.contains("AboutLibraries"))
        // The library's page belongs to the licenses screen and leaves with it.
        activity.onBackPressedDispatcher.onBackPressed()
        TestApp.idle()
        // After going back only the NavHostFragment remains, so no library fragment is left
        // behind.
        assertEquals(listOf(NavHostFragment::class.java), activity.supportFragmentManager.fragments.map { it.javaClass })
    }

    @Test
    fun dateFormatsAndQualitiesFollowTheirKeys() {
        val date = LocalDate.of(2024, 3, 5)
        // An unknown key, here app_name, falls back to the ISO form, the same as yyyymmdd.
        assertEquals(listOf("2024-03-05", "05.03.2024", "5 March 2024", "March 5, 2024", "2024-03-05"),
            listOf(R.string.yyyymmdd, R.string.ddmmyyyy, R.string.dmmmmyyyy, R.string.mmmmdyyyy, R.string.app_name)
                .map { SettingsFragment.getDateFormat(context, date, context.getString(it)) })
        // An unknown quality key gives 50, the same as the compromise.
        assertEquals(listOf(25, 50, 75, 50),
            listOf(R.string.quality_less, R.string.quality_compromise, R.string.quality_more, R.string.app_name)
                .map { SettingsFragment.getQuality(context, context.getString(it)) })
    }

    @Test
    fun themeAndFirstDayRefuseUnknownKeys() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // An unknown theme key returns false and leaves the night mode as it was.
        assertFalse(SettingsFragment.setTheme(context, "unknown"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertFalse(SettingsFragment.setFirstDay(context, MaterialCalendarView(context, null), null))
    }
}
