package ch.lantemex.focal.ui.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.navigation.fragment.findNavController
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import ch.lantemex.focal.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.threeten.bp.DayOfWeek

/**
 * Presents user preferences and settings page
 *
 */
class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Class specific constants
     *
     * @property QUALITY_LESS image quality percentage for the "less" preference
     * @property QUALITY_COMPROMISE image quality percentage for the "compromise" preference and the default
     * @property QUALITY_MORE image quality percentage for the "more" preference
     */
    companion object {
        private const val QUALITY_LESS = 25
        /**
         * Derived from QUALITY_LESS, so changing that value also moves the default.
         */
        private const val QUALITY_COMPROMISE = QUALITY_LESS * 2
        private const val QUALITY_MORE = 75

        /**
         * Set the app theme to the appropriate [AppCompatDelegate] constant,
         * based on the string key passed.
         */
        fun setTheme(context: Context, key: String?): Boolean {
            // A false return makes the preference listener reject the change, so the stored theme
            // is left as it was.
            when (key) {
                // The theme name should correspond to the item's value in the preference.xml file.
                context.getString(R.string.system) ->
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                context.getString(R.string.light) ->
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                context.getString(R.string.dark) ->
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                else -> return false
            }
            return true
        }

        /**
         * Set the reference day for calendar weeks to the appropriate [DayOfWeek]
         * constant, based on the string key passed.
         */
        fun setFirstDay(context: Context, mcv: MaterialCalendarView, key: String?): Boolean {
            // On an unknown key the calendar state is left unchanged and false is returned.
            when (key) {
                // The preference key should correspond to the item's value in preference.xml
                context.getString(R.string.monday) ->
                    mcv.state().edit().setFirstDayOfWeek(DayOfWeek.MONDAY).commit()
                context.getString(R.string.sunday) ->
                    mcv.state().edit().setFirstDayOfWeek(DayOfWeek.SUNDAY).commit()
                else -> return false
            }
            return true
        }

        /**
         * Format a date taking into account the preference
         */
        fun getDateFormat(context: Context, date: LocalDate, key: String?): String {
            // Formatting goes through a midnight LocalDateTime; the patterns used only read date
            // fields, so the time has no effect on the output.
            val dateTime: LocalDateTime = date.atTime(0,0,0,0)
            val formattedDate: String
            // Null or unknown keys fall back to LocalDate.toString(), the ISO form "yyyy-MM-dd".
            when (key) {
                context.getString(R.string.yyyymmdd) ->
                    formattedDate = dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                context.getString(R.string.ddmmyyyy) ->
                    formattedDate = dateTime.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                context.getString(R.string.dmmmmyyyy) ->
                    formattedDate = dateTime.format(DateTimeFormatter.ofPattern("d MMMM yyyy"))
                context.getString(R.string.mmmmdyyyy) ->
                    formattedDate = dateTime.format(DateTimeFormatter.ofPattern("MMMM d, yyyy"))
                else -> formattedDate = date.toString()
            }
            return formattedDate
        }

        /**
         * Map the quality preference key to an image quality percentage
         */
        fun getQuality(context: Context, key: String?): Int {
            // Null or unknown keys fall back to QUALITY_COMPROMISE, i.e. 25 * 2 = 50 percent.
            val compressionQuality: Int =
                when (key) {
                    context.getString(R.string.quality_less) -> QUALITY_LESS
                    context.getString(R.string.quality_compromise) -> QUALITY_COMPROMISE
                    context.getString(R.string.quality_more) -> QUALITY_MORE
                    else -> QUALITY_COMPROMISE
                }
            return compressionQuality
        }
    }

    /** Local user preferences holders */
    private lateinit var themePreference: ListPreference
    private lateinit var cameraImports: SwitchPreference

    /// Launcher to request camera permissions
    private val requestCameraPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            // Set import from camera switch according to the permission result
            cameraImports.isChecked = isGranted
        }

    /// Launcher to write back the data to a back up folder
    private val requestStorageWriteLauncher: ActivityResultLauncher<Uri?> =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
            if (uri != null) {
                try {
                    //// Identify files
                    // Database file, where the app keeps it
                    val dbFile = requireContext().getDatabasePath("feed.sqlite")
                    // Attached files (assuming stored only in default folder); filesDir is created
                    // when missing, so listFiles() finds the folder.
                    val ffList = requireContext().filesDir.listFiles().asList()

                    //// Create new zip file with timestamp
                    // Formatted current date
                    val formatDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))
                    val formatTime = LocalTime.now().format(DateTimeFormatter.ofPattern("HHmmss"))
                    // Create a zip in the selected directory
                    val targetDir = DocumentFile.fromTreeUri(requireContext(), uri)!!
                    // The name carries date and time to the second, e.g.
                    // "focal-yyyyMMdd-HHmmss.zip", so exports made in different seconds get
                    // different names.
                    val zipFile = targetDir.createFile("application/zip","focal-$formatDate-$formatTime.zip")!!
                    val pfd: ParcelFileDescriptor = requireContext().contentResolver.openFileDescriptor(zipFile.uri, "w")!!

                    //// List files for zipping (assuming database or attached files)
                    val fileList = listOf(dbFile) + ffList // Entire filelist with database
                    // Generate the zip file; closing the stream also closes the descriptor
                    val fos = ParcelFileDescriptor.AutoCloseOutputStream(pfd)
                    ZipOutputStream(fos).use { zos ->
                        Toast.makeText(context, getString(R.string.exporting), Toast.LENGTH_LONG).show()
                        for (targetFile in fileList) {
                            val parentPath: Uri = Uri.fromFile(targetFile.parentFile!!)
                            // Entry name keeps only the last folder name, e.g.
                            // ".../databases/feed.sqlite" becomes "databases/feed.sqlite" and
                            // ".../files/a.jpg" becomes "files/a.jpg"; the import relies on this
                            // layout.
                            val fileName = "${parentPath.lastPathSegment}/${targetFile.name}"
                            // Create a new zip entry with the corresponding path
                            val ze = ZipEntry(fileName)
                            zos.putNextEntry(ze)
                            // Write content to the new zip entry
                            FileInputStream(targetFile).use { ins ->
                                val bytes = ByteArray(1024)
                                var count = ins.read(bytes)
                                // read() returns -1 at end of file, which ends the copy for this entry.
                                while (count > 0) {
                                    zos.write(bytes, 0, count)
                                    count = ins.read(bytes)
                                }
                            }
                            // Close this zip entry
                            zos.closeEntry()
                        }
                    } // Close the entire zip file
                    Toast.makeText(context, getString(R.string.export_completed), Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(context, "Error in export $e", Toast.LENGTH_LONG).show()
                    Log.e("File export error >>>>", "$e")
                    e.printStackTrace()
                }
            }
        }

    /// Launcher to import data from a defined folder
    private val requestStorageReadLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri != null) {
                try {
                    // Folder name is taken from the live database path so the match
                    // follows wherever the platform puts databases.
                    val uriDbFolder = Uri.parse(requireActivity().getDatabasePath("feed.sqlite").parent!!).lastPathSegment!!
                    // The whole archive is read once before anything is removed: a damaged one
                    // throws here, and one without the database is refused.
                    val dbEntryName = "$uriDbFolder/feed.sqlite"
                    ZipInputStream(requireContext().contentResolver.openInputStream(uri)).use { check ->
                        if (generateSequence { check.nextEntry }.toList().none { it.name == dbEntryName })
                            throw ZipException("No $dbEntryName in the archive")
                    }

                    //// Open the selected zip file
                    val pfd = requireContext().contentResolver.openFileDescriptor(uri, "r")!!
                    val fd = pfd.fileDescriptor
                    val zis = ZipInputStream(FileInputStream(fd))

                    //// Identify files
                    // Basepath for database and attached files
                    val fPath = requireActivity().dataDir.toString()
                    // Database file
                    val dbPath = "$fPath/databases/feed.sqlite"
                    // Attached files (assuming stored only in default folder)
                    val ffPath = "$fPath/files"

                    //// Generate a sequence to loop on, then iterate
                    Toast.makeText(context, getString(R.string.importing), Toast.LENGTH_SHORT).show()
                    // The database and every attached file are removed only after the check above;
                    // a failure while writing leaves only the entries already written. The result
                    // of the deletion is not checked here.
                    deleteAll()
                    zis.use { zipInputStream ->
                        val sequence = generateSequence { zipInputStream.nextEntry }.filterNot { it.isDirectory }.iterator()
                        for (entry in sequence) {
                            //// Store each file in its place (currently assuming that the app internal structure
                            // remains the same: /databases/ and /files/)
                            // Get uri segments by slicing the string
                            val uriFileName = Uri.parse(entry.name).lastPathSegment
                            val uriHead = Uri.parse(entry.name).pathSegments.first()
                            // Recreate folder path without file name
                            val newFilePath =
                                if (uriHead == uriDbFolder && uriFileName == "feed.sqlite") {
                                    dbPath
                                } else {
                                    "$ffPath/$uriFileName"
                                }
                            val bytes = ByteArray(1024)
                            val f = File(newFilePath)
                            // Create file if it does not exist
                            if (!f.exists()){ f.createNewFile()}
                            FileOutputStream(newFilePath).use { fos ->
                                var count: Int = zipInputStream.read(bytes)
                                // Reading from the zip stream stops at the end of the current entry,
                                // so each file receives only its own bytes.
                                while (count > 0) {
                                    fos.write(bytes, 0, count)
                                    count = zipInputStream.read(bytes)
                                }
                            }
                        }
                    }
                    zis.close()
                    Toast.makeText(context, getString(R.string.import_completed), Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(context, "Error in import $e", Toast.LENGTH_LONG).show()
                    Log.e("File import error >>>>", "$e")
                    e.printStackTrace()
                }
            }
        }


    /** Create preferences from resource and set listeners */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.fragment_settings, rootKey)

        //// Set listeners
        // Theme
        themePreference = findPreference(getString(R.string.key_theme))!!
        themePreference.setOnPreferenceChangeListener { _, newValue ->
            setTheme(requireContext(), newValue as String)
        }
        // Camera permissions
        cameraImports = findPreference(getString(R.string.key_camera))!!
        // Returning true lets the switch store the new value at once; if permission is then
        // refused, the launcher callback unchecks it again.
        cameraImports.setOnPreferenceChangeListener { _, newValue ->
            val isSelected = newValue as Boolean
            when (isSelected) {
                // When permission is already granted no request is made and the switch simply
                // stays on.
                true -> // Checking camera permissions
                    if (ContextCompat.checkSelfPermission(
                            requireActivity(),
                            Manifest.permission.CAMERA
                        ) != PackageManager.PERMISSION_GRANTED
                    ) requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                false -> cameraImports.isChecked = false
            }
            true
        }
        // Export all
        val exportButton: Preference? = findPreference(getString(R.string.key_export))
        exportButton?.setOnPreferenceClickListener {
            // A null starting location lets the system picker open at its own default folder.
            requestStorageWriteLauncher.launch(null)
            true
        }
        // Import all
        val importButton: Preference? = findPreference(getString(R.string.key_import))
        importButton?.setOnPreferenceClickListener {
            val warning =
                MaterialAlertDialogBuilder(requireContext())
                    .setMessage(R.string.warning_replace_all)
                    .setPositiveButton(R.string.dialog_delete_cancel) { _, _ -> }
                    .setNegativeButton(R.string.dialog_replace_proceed) { _, _ ->
                        // Call zip launcher to read-open a zip file
                        requestStorageReadLauncher.launch(arrayOf("application/zip"))
                    }
                    .show()
            true
        }
        // Delete all
        val deleteButton: Preference? = findPreference(getString(R.string.key_delete_all))
        deleteButton?.setOnPreferenceClickListener {
            val warning =
                MaterialAlertDialogBuilder(requireContext())
                    .setMessage(R.string.warning_delete_all)
                    .setPositiveButton(R.string.dialog_delete_cancel) { _, _ -> }
                    .setNegativeButton(R.string.dialog_delete_proceed) { _, _ ->
                        Toast.makeText(context, getString(R.string.deleting),  Toast.LENGTH_SHORT).show()
                        val hasDeleted = deleteAll()
                        // A partial deletion shows no completion message, since deleteAll()
                        // reports true only when everything was removed.
                        if (hasDeleted){
                            Toast.makeText(context, getString(R.string.delete_completed),  Toast.LENGTH_SHORT).show()
                        }
                    }
                    .show()
            true
        }
        // Get to target informative pages
        val aboutButton: Preference? = findPreference(getString(R.string.key_about))
        aboutButton?.setOnPreferenceClickListener {
            // Navigation actions are defined in the navigation graph and must exist for this
            // destination.
            val dest = R.id.action_navigation_settings_to_about
            findNavController().navigate(dest)
            true
        }
        val licenseButton: Preference? = findPreference(getString(R.string.key_licenses))
        licenseButton?.setOnPreferenceClickListener {
            val dest = R.id.action_navigation_settings_to_license
            findNavController().navigate(dest)
            true
        }
    }

    /**
     * Adapt navigation graphical elements
     */
    override fun onResume() {
        super.onResume()
        // Settings is reached from the bottom navigation, so the bar is shown again on return from
        // pages that may hide it.
        val navBar: BottomNavigationView = requireActivity().findViewById(R.id.nav_view)
        navBar.visibility = View.VISIBLE
    }

    /**
     * Auxiliary private function to delete all files and database
     */
    private fun deleteAll(): Boolean {
        //// Identify files
        // Database file, where the app keeps it
        val dbFile = requireContext().getDatabasePath("feed.sqlite")
        // Attached files (assuming stored only in default folder); as in the export, filesDir is
        // created when missing.
        val ffList = requireContext().filesDir.listFiles().asList()

        //// Delete database and files
        var hasDeleted: Boolean = false
        // A file that fails to delete is skipped without stopping the loop; only an exception ends
        // it early.
        try {
            hasDeleted = dbFile.delete()
            for (file in ffList) {
                // Stays true only if the database and every single file were deleted; with an
                // empty files folder the result is just the database deletion.
                hasDeleted = if (file.delete() && hasDeleted) {
                    true
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Error in deletion $e", Toast.LENGTH_LONG).show()
            Log.e("Database delete error >>>>", "$e")
            e.printStackTrace()
        }
        return hasDeleted
    }
}
