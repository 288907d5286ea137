/*
 * Inflates each screen's layout and finds the views that screen's code uses, with one binding
 * class per layout. Each class has a private constructor, so a binding can only be made through
 * its companion inflate. That method calls inflateLayout and casts the returned root to the
 * layout's root type. The fields are resolved by findViewById while the instance is built, so they
 * are all ready as soon as inflate returns. The activity binding always inflates with no parent,
 * while the fragment bindings pass their container and attach flag through.
 */
package ch.lantemex.focal.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import ch.lantemex.focal.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.prolificinteractive.materialcalendarview.MaterialCalendarView

/*
 * View bindings, shaped as the generated ones are: each inflates its layout and holds the root and
 * a field per view that the code uses.
 */

private fun inflateLayout(inflater: LayoutInflater, layout: Int, parent: ViewGroup?, attachToParent: Boolean): View {
    // Passing false keeps the returned view the layout's own root rather than the parent, so the
    // cast in each inflate holds. A non-null parent still supplies the layout parameters.
    val root = inflater.inflate(layout, parent, false)
    // Attaching happens here, after inflation; with a null parent the flag does nothing.
    if (attachToParent) parent?.addView(root)
    return root
}

class ActivityMainBinding private constructor(val root: ConstraintLayout) {
    /**
     * If the inflated layout has no view with this id, Kotlin's null check on the non-null
     * property throws while the binding is being built; the same holds for every field below.
     */
    val navView: BottomNavigationView = root.findViewById(R.id.nav_view)

    companion object {
        // No parent is given, so the root gets no layout parameters from a container and is never
        // attached here.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflateLayout(inflater, R.layout.activity_main, null, false) as ConstraintLayout)
    }
}

/**
 * Covers the calendar screen: the month view, the selected day's image, and the date picker
 * overlay with its background, buttons and spacer.
 */
class FragmentCalendarBinding private constructor(val root: ConstraintLayout) {
    val materialCalendarView: MaterialCalendarView = root.findViewById(R.id.material_calendar_view)
    val imageView: ImageView = root.findViewById(R.id.imageView)
    val datePickerBackground: View = root.findViewById(R.id.date_picker_background)
    val datePickerView: DatePicker = root.findViewById(R.id.date_picker_view)
    val datePickerViewConstraint: ConstraintLayout = root.findViewById(R.id.date_picker_view_constraint)
    val buttonCancel: Button = root.findViewById(R.id.button_cancel)
    val buttonOk: Button = root.findViewById(R.id.button_ok)
    val timeSpacer: View = root.findViewById(R.id.time_spacer)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentCalendarBinding(inflateLayout(inflater, R.layout.fragment_calendar, parent, attachToParent) as ConstraintLayout)
    }
}

class FragmentDayBinding private constructor(val root: LinearLayout) {
    val textTitle: EditText = root.findViewById(R.id.text_title)
    val textDescription: EditText = root.findViewById(R.id.text_description)
    val imageDay: ImageView = root.findViewById(R.id.image_day)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentDayBinding(inflateLayout(inflater, R.layout.fragment_day, parent, attachToParent) as LinearLayout)
    }
}

class FragmentFavoritesBinding private constructor(val root: FrameLayout) {
    val gridFavorites: GridView = root.findViewById(R.id.grid_favorites)
    val gridFeedEmpty: TextView = root.findViewById(R.id.grid_feed_empty)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentFavoritesBinding(inflateLayout(inflater, R.layout.fragment_favorites, parent, attachToParent) as FrameLayout)
    }
}

/**
 * Holds only the root, because no child view of this layout is used from code.
 */
class FragmentAboutBinding private constructor(val root: LinearLayout) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentAboutBinding(inflateLayout(inflater, R.layout.fragment_about, parent, attachToParent) as LinearLayout)
    }
}

/**
 * Like the about binding, it exposes only the root.
 */
class FragmentLicenseBinding private constructor(val root: FrameLayout) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentLicenseBinding(inflateLayout(inflater, R.layout.fragment_license, parent, attachToParent) as FrameLayout)
    }
}
