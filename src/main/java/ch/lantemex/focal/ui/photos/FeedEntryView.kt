/*
 * Builds one feed row entirely in its constructor. It inflates view_feed_entry into itself, sets
 * the title and description, loads the stored thumbnail for the date and image name, and formats
 * the date by the user's date-format preference. Nothing updates the row later, so each entry
 * needs its own instance.
 */
package ch.lantemex.focal.ui.photos

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import ch.lantemex.focal.R
import ch.lantemex.focal.ui.settings.SettingsFragment
import java.io.File
import java.time.LocalDate

class FeedEntryView(
    context: Context,
    val date: LocalDate,
    title: String,
    description: String,
    imageName: String
)
    : LinearLayout(context) {
    private val imageView: ImageView
    private val linearLayout: LinearLayout
    private val titleView: TextView
    private val descriptionView: TextView
    private val dateView: TextView

    init {
        // The layout must be attached to this view first, or the findViewById lookups below return
        // null and the non-null assignments fail.
        inflate(context, R.layout.view_feed_entry, this)

        imageView = findViewById(R.id.image_view)
        linearLayout = findViewById(R.id.linear_view)
        titleView = findViewById(R.id.title_view)
        descriptionView = findViewById(R.id.description_view)
        dateView = findViewById(R.id.date_view)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.setPadding(0, 0, 0, 0)
        imageView.alpha = 1f

        // If no thumbnail file exists at this path, the image view is left without a bitmap.
        val image = File(context.filesDir.toString() + "/" + date + "_" + imageName + "_thumb")
        if (image.exists()) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(image.absolutePath))
        }
        titleView.text = title
        descriptionView.text = description
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The format comes from the key_date_format preference, with the yyyymmdd string resource
        // used when no preference is stored.
        dateView.text = SettingsFragment.getDateFormat(
            context,
            date,
            prefs.getString(
                context.getString(R.string.key_date_format),
                context.getString(R.string.yyyymmdd)
            )
        )
    }
}
