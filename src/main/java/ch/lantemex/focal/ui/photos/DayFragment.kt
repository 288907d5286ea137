/*
 * Shows and edits the journal entry for one calendar day: a title, a description and a square
 * photo, all read and written through PhotosViewModel and keyed by the LocalDate built from the
 * navigation arguments. loadFragment copies the stored entry into the views. Each change (save,
 * cancel, delete, favorite toggle, photo pick) writes to the view model and then calls
 * reloadFragment to refresh the views and the menu. Entering edit mode snapshots the old title,
 * description and image name, and every photo picked while editing is written to the app's files
 * directory and its name collected in newImages. Save, cancel and back later use that list to
 * delete the files that are not kept. Image files are named filesDir/<ISO date>_<image name>, with
 * a smaller copy under the same name plus _thumb.
 */
package ch.lantemex.focal.ui.photos

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.FragmentNavigatorExtras
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager

import ch.lantemex.focal.R
import ch.lantemex.focal.databinding.FragmentDayBinding
import ch.lantemex.focal.ui.settings.SettingsFragment

import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate

class DayFragment : Fragment() {

    /**
     * Backing field for the view binding; set in onCreateView and set back to null in
     * onDestroyView so the fragment does not hold the view hierarchy after it is gone.
     */
    private var _binding: FragmentDayBinding? = null

    /**
     * Non-null access to _binding; reading it before onCreateView or after onDestroyView throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to this fragment through viewModels().
     */
    private val photosViewModel: PhotosViewModel by viewModels()
    
    /**
     * The day shown; every view model call and every image file name is keyed by it.
     */
    private lateinit var date: LocalDate

    private lateinit var topMenu: Menu

    /**
     * Assigned only in onCreateMenu; any handler that touches these items before the menu is
     * created throws UninitializedPropertyAccessException.
     */
    private lateinit var favoriteMenuItem: MenuItem
    private lateinit var deleteMenuItem: MenuItem
    private lateinit var saveMenuItem: MenuItem
    private lateinit var editMenuItem: MenuItem
    private lateinit var cancelMenuItem: MenuItem
    
    private lateinit var imageDay: ImageView
    private lateinit var textTitle: EditText
    private lateinit var textDescription: EditText

    /**
     * True from entering edit mode (edit action, a tap on an empty text field or on the image)
     * until save, cancel or back ends it. It decides which menu items show and whether
     * reloadFragment restores unsaved text.
     */
    private var editMode: Boolean = false

    /**
     * Snapshot of the values when edit mode starts. Cancel and back compare against it to detect
     * changes and use it to restore them; it is reset to empty once editing ends.
     */
    private var oldTitle: String = ""
    private var oldDescription: String = ""
    private var oldImageName: String = ""

    /**
     * Unsaved text captured just before the cropper opens. reloadFragment after a successful crop
     * reloads the stored entry, and these values put the typed text back on top of it.
     */
    private var editedTitle: String = ""
    private var editedDescription: String = ""

    /**
     * Names of the images picked during the current edit, in order; the last one is the image
     * currently set on the entry. Save keeps only that last one and deletes the rest together with
     * the old image, while cancel deletes every one except a name equal to the old image.
     */
    private var newImages: MutableList<String> = mutableListOf<String>()

    /**
     * Argument keys carrying the year, month and day of the date to show, read in onCreateView.
     */
    companion object {
        const val YEAR = "year"
        const val MONTH = "month"
        const val DAY = "day"
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        // Inflated without attaching; the fragment manager adds the returned root to the
        // container.
        _binding = FragmentDayBinding.inflate(inflater, container, false)

        val root: View = binding.root
        
        // Hides the activity's bottom navigation bar while this screen is shown.
        val navView: BottomNavigationView = requireActivity().findViewById(R.id.nav_view)
        navView.visibility = View.GONE

        val currentDate = LocalDate.now()

        // Falls back to today's year, month and day only when the fragment has no arguments
        // bundle; a present bundle is read with getInt.
        val year = arguments?.getInt(YEAR) ?: currentDate.year
        val month = arguments?.getInt(MONTH) ?: currentDate.monthValue
        val day = arguments?.getInt(DAY) ?: currentDate.dayOfMonth
        
        textTitle = binding.textTitle
        textDescription = binding.textDescription
        // Both fields start read-only; edit mode turns them on.
        disableEditText(textTitle)
        disableEditText(textDescription)

        imageDay = binding.imageDay

        // LocalDate.of throws DateTimeException for an impossible combination, such as month 13 or
        // day 31 in a 30-day month.
        date = LocalDate.of(year, month, day)

        val context: Context = requireContext()
        // The default preferences supply the date format, image quality and camera choice read
        // below.
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        (requireActivity() as AppCompatActivity).supportActionBar?.run {
            // The toolbar title is the date formatted by SettingsFragment.getDateFormat, using the
            // stored format preference or the yyyymmdd resource when none is stored.
            title = SettingsFragment.getDateFormat(
                    context,
                    date,
                    sharedPreferences.getString(context.getString(R.string.key_date_format), context.getString(R.string.yyyymmdd)))
        }

        val menuHost: MenuHost = requireActivity()

        // Adds the toolbar actions. Passing viewLifecycleOwner and RESUMED shows them only while
        // this view is resumed and removes the provider when the view is destroyed.
        menuHost.addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.top_feed_menu, menu)

                // Keeps references to the items so the click handlers and reloadFragment can later
                // toggle their visibility and icons.
                topMenu = menu

                favoriteMenuItem = topMenu.findItem(R.id.feed_favorite)
                deleteMenuItem = topMenu.findItem(R.id.feed_delete)
                saveMenuItem = topMenu.findItem(R.id.feed_save)
                editMenuItem = topMenu.findItem(R.id.feed_edit)
                cancelMenuItem = topMenu.findItem(R.id.feed_cancel)

                // Favorite and delete are offered only for a stored entry, and the icon reflects
                // its current favorite flag.
                if (photosViewModel.entryExists(date)) {
                    favoriteMenuItem.isVisible = true
                    deleteMenuItem.isVisible = true
                    if (photosViewModel.isFavorite(date)) {
                        favoriteMenuItem.setIcon(R.drawable.ic_favorites_black_24dp) 
                    } else {
                        favoriteMenuItem.setIcon(R.drawable.ic_notfavorites_black_24dp)
                    }
                    // If the menu is recreated while an edit of an existing entry is under way,
                    // the save/cancel set replaces the normal actions again.
                    if (editMode) {
                        editMenuItem.isVisible = false
                        favoriteMenuItem.isVisible = false
                        deleteMenuItem.isVisible = false
                        saveMenuItem.isVisible = true
                        cancelMenuItem.isVisible = true
                    }
                } else {
                    // Without a stored entry there is nothing to favorite or delete; edit, save
                    // and cancel keep the visibility set in the menu resource.
                    favoriteMenuItem.isVisible = false
                    deleteMenuItem.isVisible = false
                }

            }

            // Returning true marks the item as handled; any other id falls through to false, so
            // other providers or the activity can handle it.
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    // Enters edit mode and snapshots the current values so cancel and back can
                    // compare against them and restore them. With no stored entry the old image
                    // name is empty.
                    R.id.feed_edit -> {
                        enableEditText(textTitle)
                        enableEditText(textDescription)
                        editMode = true
                        oldTitle = textTitle.text.toString()
                        oldDescription = textDescription.text.toString()
                        oldImageName = if (photosViewModel.entryExists(date))
                                           photosViewModel.getImage(date)
                                       else
                                           ""
                        // While editing, only save and cancel are shown; the same swap is repeated
                        // in every place that starts editing.
                        editMenuItem.isVisible = false
                        favoriteMenuItem.isVisible = false
                        deleteMenuItem.isVisible = false
                        saveMenuItem.isVisible = true
                        cancelMenuItem.isVisible = true
                        return true
                    }
                    // Toggles the stored favorite flag and updates the clicked item's icon
                    // directly, without a reload.
                    R.id.feed_favorite -> {
                        if (photosViewModel.isFavorite(date)) {
                            photosViewModel.unsetFavorite(date)
                            menuItem.setIcon(R.drawable.ic_notfavorites_black_24dp)
                        }
                        else {
                            photosViewModel.setFavorite(date)
                            menuItem.setIcon(R.drawable.ic_favorites_black_24dp)
                        }
                        return true
                    }
                    R.id.feed_delete -> {
                        // Three-way dialog: the positive button only closes it, the negative
                        // removes just the image, and the neutral removes the whole day.
                        MaterialAlertDialogBuilder(requireContext())
                        .setMessage(R.string.dialog_delete)
                        .setPositiveButton(R.string.dialog_delete_cancel) { dialog, which ->

                        }
                        .setNegativeButton(R.string.dialog_delete_image) { dialog, which ->
                            val imageName: String = photosViewModel.getImage(date)
                            // Clears the image reference first, then deletes the files named from
                            // the old image name. For example, image name x.jpg maps to
                            // <filesDir>/<ISO date>_x.jpg and <filesDir>/<ISO date>_x.jpg_thumb.
                            photosViewModel.changeImage(date, "")
                            val image: File = File(requireActivity().filesDir.toString()+"/"+date.toString()+"_"+imageName)
                            val thumb: File = File(requireActivity().filesDir.toString()+"/"+date.toString()+"_"+imageName+"_thumb")
                            if (image.exists())
                                image.delete()
                            if (thumb.exists())
                                thumb.delete()
                            // If the day now has neither a title nor a description, the entry
                            // itself is removed, so no empty record is left.
                            if (textTitle.text.toString() == "" && textDescription.text.toString() == "") {
                                photosViewModel.deleteEntry(date)
                            }
                            // Refreshes the views and menu from the updated entry.
                            reloadFragment()
                        }
                        .setNeutralButton(R.string.dialog_delete_day) { dialog, which ->
                            val imageName: String = photosViewModel.getImage(date) 
                            // The image name is read before deleteEntry because the files are
                            // located from it.
                            photosViewModel.deleteEntry(date)
                            val image: File = File(requireActivity().filesDir.toString()+"/"+date.toString()+"_"+imageName)
                            val thumb: File = File(requireActivity().filesDir.toString()+"/"+date.toString()+"_"+imageName+"_thumb")
                            if (image.exists())
                                image.delete()
                            if (thumb.exists())
                                thumb.delete()
                            reloadFragment()
                        }
                        .show()
                        return true
                    }
                    R.id.feed_save -> {

                        // Edit mode is left before reloadFragment runs, so the reload shows the
                        // stored values rather than the editedTitle/editedDescription capture.
                        disableEditText(textTitle)
                        disableEditText(textDescription)

                        editMode = false

                        // Title and description are written here; the image was already set on the
                        // entry by the crop result handler.
                        photosViewModel.changeTitleDescription(date, textTitle.text.toString(), textDescription.text.toString())

                        // Keeps only the last picked image and deletes all earlier picks and the
                        // old image. Example: old a.jpg, then picks b.jpg and c.jpg give [b.jpg,
                        // c.jpg]; removeLast takes c.jpg, adding the old name gives [b.jpg,
                        // a.jpg], both are deleted, and c.jpg stays. A thumbnail is deleted only
                        // when its full-size file exists.
                        if (!newImages.isEmpty()) {
                            val checkImageName = newImages.removeLast()
                            newImages.add(oldImageName)
                            for (imageName: String in newImages) {
                                val image: File = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName)
                                val thumb: File = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName + "_thumb")
                                if (image.exists() && imageName != checkImageName) {
                                    image.delete()
                                    thumb.delete()
                                }
                            }
                            // Empties the list for the next edit session.
                            newImages.removeAll(newImages)
                        }

                        // Clears the snapshot now that the edit is committed.
                        oldImageName = ""
                        oldTitle = ""
                        oldDescription = ""

                        editMenuItem.isVisible = true

                        // Favorite and delete visibility follows whether an entry exists after the
                        // title and description write.
                        val entryExists = photosViewModel.entryExists(date)

                        favoriteMenuItem.isVisible = entryExists
                        deleteMenuItem.isVisible = entryExists 
                        saveMenuItem.isVisible = false
                        cancelMenuItem.isVisible = false

                        // An entry left with an empty title, description and image is deleted
                        // instead of being kept as a blank record. The visibility set above was
                        // computed before this delete, and reloadFragment below recomputes it.
                        if (entryExists && textTitle.text.toString() == "" && textDescription.text.toString() == "" && photosViewModel.getImage(date) == "") {
                            photosViewModel.deleteEntry(date)
                        }

                        reloadFragment()

                        return true
                    }
                    R.id.feed_cancel -> {
                        // Asks for confirmation only when a stored entry differs from the snapshot
                        // in image, title or description; otherwise editing ends without a prompt.
                        if (photosViewModel.entryExists(date) && (photosViewModel.getImage(date) != oldImageName || textTitle.text.toString() != oldTitle || textDescription.text.toString() != oldDescription)) {
                            MaterialAlertDialogBuilder(requireContext())
                            .setMessage(R.string.dialog_cancel)
                            .setPositiveButton(R.string.dialog_continue_editing) { dialog, which ->
                            }
                            .setNegativeButton(R.string.dialog_cancel_edits) { dialog, which ->
                                disableEditText(textTitle)
                                disableEditText(textDescription)
                                editMode = false
                                // Puts the snapshot text back into the fields.
                                textTitle.text = SpannableStringBuilder(oldTitle)
                                textDescription.text = SpannableStringBuilder(oldDescription)

                                // Deletes every image picked in this session except one named like
                                // the old image. It then removes the entry if title, description
                                // and image were all empty when editing began; otherwise it points
                                // the entry back at the old image.
                                if (!newImages.isEmpty()) {
                                    for (imageName in newImages) {
                                        val image = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName)
                                        val thumb = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName + "_thumb")
                                        if (image.exists() && imageName != oldImageName) {
                                            image.delete()
                                            thumb.delete()
                                        }
                                    }
                                    newImages.removeAll(newImages)
                                    if (oldImageName == "" && oldTitle == "" && oldDescription == "")
                                        photosViewModel.deleteEntry(date)
                                    else {
                                        photosViewModel.changeImage(date, oldImageName)
                                    }
                                }

                                editMenuItem.isVisible = true

                                val entryExists = photosViewModel.entryExists(date)

                                favoriteMenuItem.isVisible = entryExists
                                deleteMenuItem.isVisible = entryExists 
                                saveMenuItem.isVisible = false
                                cancelMenuItem.isVisible = false

                                oldTitle = ""
                                oldDescription = ""
                                oldImageName = ""

                                reloadFragment()

                            }
                            .show()
                        } else {
                            // The same rollback without the dialog. The old image is not reapplied
                            // here, because this branch is reached only when no entry exists or
                            // nothing differs from the snapshot.
                            disableEditText(textTitle)
                            disableEditText(textDescription)
                            editMode = false

                            if (!newImages.isEmpty()) {
                                for (imageName in newImages) {
                                    val image = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName)
                                    val thumb = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName + "_thumb")
                                    if (image.exists() && imageName != oldImageName) {
                                        image.delete()
                                        thumb.delete()
                                    }
                                }
                                newImages.removeAll(newImages)
                                if (oldImageName == "" && oldTitle == "" && oldDescription == "")
                                    photosViewModel.deleteEntry(date)
                            }

                            editMenuItem.isVisible = true

                            val entryExists = photosViewModel.entryExists(date)

                            favoriteMenuItem.isVisible = entryExists
                            deleteMenuItem.isVisible = entryExists 
                            saveMenuItem.isVisible = false
                            cancelMenuItem.isVisible = false

                            oldTitle = ""
                            oldDescription = ""
                            oldImageName = ""

                            reloadFragment()

                        }

                        return true
                    }
                    // Toolbar up arrow; its logic matches the system back callback registered in
                    // onViewCreated.
                    android.R.id.home -> {
                        if (editMode) {
                            // Leaves at once when nothing changed: the image is still the old one
                            // (or there is no entry to compare), both texts equal the snapshot,
                            // and no image was picked.
                            if ((!photosViewModel.entryExists(date) || oldImageName == photosViewModel.getImage(date)) && oldTitle == textTitle.text.toString() && oldDescription == textDescription.text.toString() && newImages.isEmpty()) {

                                findNavController().navigateUp()
                            } else {

                                // Otherwise offers three choices. The positive button keeps
                                // editing, the negative saves as the save action does, and the
                                // neutral discards as cancel does; both save and discard then
                                // navigate up.
                                MaterialAlertDialogBuilder(requireContext())
                                .setMessage(R.string.dialog_back)
                                .setPositiveButton(R.string.dialog_back_cancel) { dialog, which ->
                                }
                                .setNegativeButton(R.string.dialog_back_save) { dialog, which ->
                                    disableEditText(textTitle)
                                    disableEditText(textDescription)
                                    editMode = false

                                    photosViewModel.changeTitleDescription(date, textTitle.text.toString(), textDescription.text.toString())

                                    if (!newImages.isEmpty()) {
                                        val checkImageName = newImages.removeLast()
                                        newImages.add(oldImageName)
                                        for (imageName: String in newImages) {
                                            val image: File = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName)
                                            val thumb: File = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName + "_thumb")
                                            if (image.exists() && imageName != checkImageName) {
                                                image.delete()
                                                thumb.delete()
                                            }
                                        }
                                        newImages.removeAll(newImages)
                                    }

                                    oldImageName = ""
                                    oldTitle = ""
                                    oldDescription = ""

                                    editMenuItem.isVisible = true

                                    val entryExists = photosViewModel.entryExists(date)

                                    favoriteMenuItem.isVisible = entryExists
                                    deleteMenuItem.isVisible = entryExists 
                                    saveMenuItem.isVisible = false
                                    cancelMenuItem.isVisible = false

                                    if (entryExists && textTitle.text.toString() == "" && textDescription.text.toString() == "" && photosViewModel.getImage(date) == "") {
                                        photosViewModel.deleteEntry(date)
                                    }

                                    reloadFragment()

                                    findNavController().navigateUp()
                                }
                                .setNeutralButton(R.string.dialog_back_discard) { dialog, which ->
                                    if (photosViewModel.entryExists(date) && (photosViewModel.getImage(date) != oldImageName || textTitle.text.toString() != oldTitle || textDescription.text.toString() != oldDescription)) {

                                        disableEditText(textTitle)
                                        disableEditText(textDescription)
                                        editMode = false
                                        textTitle.text = SpannableStringBuilder(oldTitle)
                                        textDescription.text = SpannableStringBuilder(oldDescription)

                                        if (!newImages.isEmpty()) {
                                            for (imageName in newImages) {
                                                val image = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName)
                                                val thumb = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName + "_thumb")
                                                if (image.exists() && imageName != oldImageName) {
                                                    image.delete()
                                                    thumb.delete()
                                                }
                                            }
                                            newImages.removeAll(newImages)
                                            if (oldImageName == "" && oldTitle == "" && oldDescription == "") {
                                                photosViewModel.deleteEntry(date)
                                            } else {
                                                photosViewModel.changeImage(date, oldImageName)
                                            }
                                        }
                                    } else {
                                        disableEditText(textTitle)
                                        disableEditText(textDescription)
                                        editMode = false

                                        if (!newImages.isEmpty()) {
                                            for (imageName in newImages) {
                                                val image = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName)
                                                val thumb = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName + "_thumb")
                                                if (image.exists() && imageName != oldImageName) {
                                                    image.delete()
                                                    thumb.delete()
                                                }
                                            }
                                            newImages.removeAll(newImages)
                                            if (oldImageName == "" && oldTitle == "" && oldDescription == "")
                                                photosViewModel.deleteEntry(date)
                                        }

                                    }

                                    editMenuItem.isVisible = true

                                    val entryExists = photosViewModel.entryExists(date)

                                    favoriteMenuItem.isVisible = entryExists
                                    deleteMenuItem.isVisible = entryExists 
                                    saveMenuItem.isVisible = false
                                    cancelMenuItem.isVisible = false

                                    oldTitle = ""
                                    oldDescription = ""
                                    oldImageName = ""

                                    reloadFragment()

                                    findNavController().navigateUp()
                                }
                                .show()

                            }
                        } else
                            findNavController().navigateUp()
                        return true
                    }
                }
                return false
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
       
        loadFragment() 

        // Receives the cropper's result and stores the cropped picture as the day's image.
        val launcher = this.registerForActivityResult(CropImageContract()) { result ->
            if (result.isSuccessful) {
                val uriContent = result.uriContent.toString()
                // Only a result with a non-empty URI string is stored.
                if (uriContent != "") {
                    val uriFilePath = Uri.parse(uriContent)
                    // The last path segment of the cropped output becomes the stored image name
                    // and part of both file names.
                    val imageName = uriFilePath.lastPathSegment!!
            
                    val image = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName)
                    val thumb = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName + "_thumb")

                    requireActivity().contentResolver.openInputStream(uriFilePath).use {
                        // Quality is the stored preference mapped through
                        // SettingsFragment.getQuality, with the quality_compromise resource as the
                        // default; the same value is used for both JPEG files.
                        val quality: Int = SettingsFragment.getQuality(
                                context,
                                sharedPreferences.getString(context.getString(R.string.key_quality), context.getString(R.string.quality_compromise))
                        )
                        
                        // Writes two JPEGs from one decoded bitmap: a 1500 by 1500 full image and
                        // a 300 by 300 thumbnail. createScaledBitmap with filter true smooths the
                        // resize, and each output stream is closed by use after compress.
                        val imageBitmap = BitmapFactory.decodeStream(it)
                        FileOutputStream(image).use { out -> Bitmap.createScaledBitmap(imageBitmap, 1500, 1500, true).compress(Bitmap.CompressFormat.JPEG, quality, out) }
                        FileOutputStream(thumb).use { out -> Bitmap.createScaledBitmap(imageBitmap, 300, 300, true).compress(Bitmap.CompressFormat.JPEG, quality, out) }
                    }

                    // Recorded so save, cancel or back can delete the file if it is not the image
                    // kept. The entry is updated immediately, and a new one with empty texts is
                    // created if the day had none.
                    newImages.add(imageName)
                    if (photosViewModel.entryExists(date))
                        photosViewModel.changeImage(date, imageName)
                    else
                        photosViewModel.setNewEntry(date, "", "", imageName)
                    // Edit mode is on at this point, so reloadFragment puts the captured unsaved
                    // text back after loading the entry.
                    reloadFragment()
                }
            }
        }

        textTitle.setOnClickListener {
            // A tap on the title starts editing only when no edit is under way and the stored
            // title is empty or absent; a day with a stored title is edited through the edit
            // action.
            if (!editMode && !(photosViewModel.entryExists(date) && photosViewModel.getTitle(date) != "")) {
            
                enableEditText(textTitle)
                enableEditText(textDescription)

                editMode = true
                oldTitle = textTitle.text.toString()
                oldDescription = textDescription.text.toString()
                oldImageName = if (photosViewModel.entryExists(date))
                                   photosViewModel.getImage(date)
                               else
                                   ""
                
                editMenuItem.isVisible = false
                favoriteMenuItem.isVisible = false
                deleteMenuItem.isVisible = false
                saveMenuItem.isVisible = true
                cancelMenuItem.isVisible = true

                // Moves focus to the tapped field and asks the input method to show the keyboard;
                // with SHOW_IMPLICIT the system may decline.
                textTitle.requestFocus()
                val inputMethodManager = requireActivity().getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(textTitle, InputMethodManager.SHOW_IMPLICIT)

            }
        }

        textDescription.setOnClickListener {
            // The same rule as for the title, checked against the stored description.
            if (!editMode && !(photosViewModel.entryExists(date) && photosViewModel.getDescription(date) != "")) {

                enableEditText(textTitle)
                enableEditText(textDescription)

                editMode = true
                oldTitle = textTitle.text.toString()
                oldDescription = textDescription.text.toString()
                oldImageName = if (photosViewModel.entryExists(date))
                                   photosViewModel.getImage(date)
                               else
                                   ""
                
                editMenuItem.isVisible = false
                favoriteMenuItem.isVisible = false
                deleteMenuItem.isVisible = false
                saveMenuItem.isVisible = true
                cancelMenuItem.isVisible = true

                textDescription.requestFocus()
                val inputMethodManager = requireActivity().getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(textDescription, InputMethodManager.SHOW_IMPLICIT)

            }
        }

        imageDay.setOnClickListener {

            // With a stored image and no edit under way, a tap opens the photo screen. Any other
            // tap enters edit mode if needed and opens the cropper to pick a new image.
            if (photosViewModel.entryExists(date) && photosViewModel.getImage(date) != "" && !editMode) {
                // Passes the image name and the ISO date string as navigation arguments.
                val bundle = bundleOf ("image" to photosViewModel.getImage(date), "date" to date.toString())
                imageDay.alpha = 0.5F
                val extras = FragmentNavigatorExtras (
                    imageDay to getString(R.string.day_image)
                )
                // The extras pair the image view with the day_image transition name, so the
                // shared-element transition animates it into the photo screen.
                findNavController().navigate(R.id.action_navigation_day_to_navigation_photo, bundle, null, extras)
            } else {

                if (!editMode) {
                    // This snapshot is taken only when editing starts here; if an edit is already
                    // under way, the earlier snapshot stays.
                    oldImageName = if (photosViewModel.entryExists(date))
                                       photosViewModel.getImage(date)
                                   else
                                       ""
                    oldTitle = textTitle.text.toString()
                    oldDescription = textDescription.text.toString()

                    enableEditText(textTitle)
                    enableEditText(textDescription)
                 
                    editMode = true
                    editMenuItem.isVisible = false
                    favoriteMenuItem.isVisible = false
                    deleteMenuItem.isVisible = false
                    saveMenuItem.isVisible = true
                    cancelMenuItem.isVisible = true
                }

                // Captured before launching, because the crop result reloads the stored entry into
                // the fields and reloadFragment then copies these values back.
                editedTitle = textTitle.text.toString()
                editedDescription = textDescription.text.toString()

                // The camera source is offered only when the preference is on; the gallery is
                // always included.
                val camera: Boolean = sharedPreferences.getBoolean(getString(R.string.key_camera), false)

                // The cropper enforces a square 400:400 frame and requests 400 by 400 JPEG output;
                // the result handler then rescales that output to 1500 and 300 pixels.
                launcher.launch(
                    CropImageContractOptions(
                        null,
                        CropImageOptions(
                            imageSourceIncludeGallery = true,
                            imageSourceIncludeCamera = camera,
                            fixAspectRatio = true,
                            aspectRatioX = 400,
                            aspectRatioY = 400,
                            outputCompressFormat = Bitmap.CompressFormat.JPEG,
                            outputRequestWidth = 400,
                            outputRequestHeight = 400,
                            showCropLabel = true,
                            cropMenuCropButtonIcon = R.drawable.ic_done_black_24dp,
                            activityBackgroundColor = Color.BLACK
                        )
                    )
                )
            }
        }
        
        return root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enter transition used when this screen is reached together with a shared view of
        // matching name.
        sharedElementEnterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.shared_image)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Handles system back while this view is alive, with the same compare, save and discard
        // steps as the toolbar up action. The callback is always enabled, so it must call
        // navigateUp itself, and it is removed along with viewLifecycleOwner.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {

                if (editMode) {
                    // An edit with no changes needs no prompt.
                    if ((!photosViewModel.entryExists(date) || oldImageName == photosViewModel.getImage(date)) && oldTitle == textTitle.text.toString() && oldDescription == textDescription.text.toString() && newImages.isEmpty()) {

                        findNavController().navigateUp()
                    } else {

                        MaterialAlertDialogBuilder(requireContext())
                        .setMessage(R.string.dialog_back)
                        .setPositiveButton(R.string.dialog_back_cancel) { dialog, which ->
                        }
                        .setNegativeButton(R.string.dialog_back_save) { dialog, which ->
                            disableEditText(textTitle)
                            disableEditText(textDescription)
                            editMode = false

                            photosViewModel.changeTitleDescription(date, textTitle.text.toString(), textDescription.text.toString())

                            if (!newImages.isEmpty()) {
                                // The same keep-last cleanup as the save action: every earlier
                                // pick and the old image are deleted, and only the last pick
                                // stays.
                                val checkImageName = newImages.removeLast()
                                newImages.add(oldImageName)
                                for (imageName: String in newImages) {
                                    val image: File = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName)
                                    val thumb: File = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName + "_thumb")
                                    if (image.exists() && imageName != checkImageName) {
                                        image.delete()
                                        thumb.delete()
                                    }
                                }
                                newImages.removeAll(newImages)
                            }

                            oldImageName = ""
                            oldTitle = ""
                            oldDescription = ""

                            editMenuItem.isVisible = true

                            val entryExists = photosViewModel.entryExists(date)

                            favoriteMenuItem.isVisible = entryExists
                            deleteMenuItem.isVisible = entryExists
                            saveMenuItem.isVisible = false
                            cancelMenuItem.isVisible = false

                            if (entryExists && textTitle.text.toString() == "" && textDescription.text.toString() == "" && photosViewModel.getImage(date) == "") {
                                photosViewModel.deleteEntry(date)
                            }

                            reloadFragment()

                            findNavController().navigateUp()
                        }
                        .setNeutralButton(R.string.dialog_back_discard) { dialog, which ->
                            if (photosViewModel.entryExists(date) && (photosViewModel.getImage(date) != oldImageName || textTitle.text.toString() != oldTitle || textDescription.text.toString() != oldDescription)) {

                                // The discard path is the same as cancel: it restores the snapshot
                                // text, deletes the picked images, and either removes an entry
                                // that was empty before editing or reapplies the old image name.
                                disableEditText(textTitle)
                                disableEditText(textDescription)
                                editMode = false
                                textTitle.text = SpannableStringBuilder(oldTitle)
                                textDescription.text = SpannableStringBuilder(oldDescription)

                                if (!newImages.isEmpty()) {
                                    for (imageName in newImages) {
                                        val image = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName)
                                        val thumb = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName + "_thumb")
                                        if (image.exists() && imageName != oldImageName) {
                                            image.delete()
                                            thumb.delete()
                                        }
                                    }
                                    newImages.removeAll(newImages)
                                    if (oldImageName == "" && oldTitle == "" && oldDescription == "") {
                                        photosViewModel.deleteEntry(date)
                                    } else {
                                        photosViewModel.changeImage(date, oldImageName)
                                    }
                                }
                            } else {
                                disableEditText(textTitle)
                                disableEditText(textDescription)
                                editMode = false

                                if (!newImages.isEmpty()) {
                                    for (imageName in newImages) {
                                        val image = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName)
                                        val thumb = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName + "_thumb")
                                        if (image.exists() && imageName != oldImageName) {
                                            image.delete()
                                            thumb.delete()
                                        }
                                    }
                                    newImages.removeAll(newImages)
                                    if (oldImageName == "" && oldTitle == "" && oldDescription == "")
                                        photosViewModel.deleteEntry(date)
                                }

                            }

                            editMenuItem.isVisible = true

                            val entryExists = photosViewModel.entryExists(date)

                            favoriteMenuItem.isVisible = entryExists
                            deleteMenuItem.isVisible = entryExists 
                            saveMenuItem.isVisible = false
                            cancelMenuItem.isVisible = false

                            oldTitle = ""
                            oldDescription = ""
                            oldImageName = ""

                            reloadFragment()

                            findNavController().navigateUp()
                        }
                        .show()

                    }
                } else
                    findNavController().navigateUp()
            }
        })

    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // After state restore, the edit-mode menu set is reapplied when editing; the menu items
        // must already have been created by then.
        if (editMode) {
            editMenuItem.isVisible = false
            favoriteMenuItem.isVisible = false
            deleteMenuItem.isVisible = false
            saveMenuItem.isVisible = true
            cancelMenuItem.isVisible = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not held by the fragment.
        _binding = null
    }

    /**
     * Copies the stored entry into the views, or blanks them when the day has none. A stored image
     * name whose file is missing shows the empty-image placeholder.
     */
    private fun loadFragment(): Unit {
        if (photosViewModel.entryExists(date)) {
            textTitle.text = SpannableStringBuilder(photosViewModel.getTitle(date))
            textDescription.text = SpannableStringBuilder(photosViewModel.getDescription(date))
            val imageName = photosViewModel.getImage(date)
            val image = File(requireActivity().filesDir.toString() + "/" + date.toString() + "_" + imageName)
            if (image.exists()) {
                // Decodes the full-size file rather than the _thumb copy.
                val imageBitmap: Bitmap = BitmapFactory.decodeFile(image.absolutePath)
                imageDay.setImageBitmap(imageBitmap)
            } else {
                imageDay.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_empty_image))
            }
        } else {
            textTitle.text = SpannableStringBuilder("")
            textDescription.text = SpannableStringBuilder("")
            imageDay.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_empty_image))
        }
    }

    /**
     * Refreshes the favorite and delete items and the favorite icon, then reloads the views. While
     * editing, it puts back the text captured in editedTitle/editedDescription and clears that
     * capture, so a later reload uses the stored values. Example: the user types T during an edit,
     * taps the image and picks a photo; the result handler calls this, loadFragment writes the
     * stored title, and T is put back here.
     */
    fun reloadFragment(): Unit {
        if (photosViewModel.entryExists(date)) {
            favoriteMenuItem.isVisible = true
            deleteMenuItem.isVisible = true
            if (photosViewModel.isFavorite(date)) {
                favoriteMenuItem.setIcon(R.drawable.ic_favorites_black_24dp)
            } else {
                favoriteMenuItem.setIcon(R.drawable.ic_notfavorites_black_24dp)
            }
        } else {
                favoriteMenuItem.isVisible = false
                deleteMenuItem.isVisible = false
        }
        loadFragment()
        if (editMode) {
            textTitle.text = SpannableStringBuilder(editedTitle)
            textDescription.text = SpannableStringBuilder(editedDescription)
            editedTitle = ""
            editedDescription = ""
        }
    }

    private fun disableEditText(editText: EditText): Unit {
        // Gives a read-only look without disabling: the field cannot take focus, select text or
        // show a cursor. isEnabled ends as true, so the click listeners on the fields still fire,
        // which is how a tap can start edit mode.
        editText.isFocusable = false
        editText.isLongClickable = false
        editText.isCursorVisible = false
        editText.isEnabled = false
        editText.isEnabled = true
        editText.clearFocus()
        editText.clearAnimation()
        editText.alpha = 1.0F
    }

    private fun enableEditText(editText: EditText): Unit {
        // Makes the field focusable on touch and selectable; the 0.75 alpha marks it as editable,
        // and disableEditText sets it back to 1.
        editText.isFocusableInTouchMode = true
        editText.isLongClickable = true
        editText.isCursorVisible = true
        editText.isEnabled = true
        editText.alpha = 0.75F
    }

}
