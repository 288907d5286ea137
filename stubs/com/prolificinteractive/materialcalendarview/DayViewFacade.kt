// Stand-in for DayViewFacade of material-calendarview 2.x, which no registry here serves.
package com.prolificinteractive.materialcalendarview

import android.graphics.drawable.Drawable

/** What the decorators of one day set on its cell. */
class DayViewFacade internal constructor() {
    internal var backgroundDrawable: Drawable? = null
    internal var selectionDrawable: Drawable? = null
    internal val spans = mutableListOf<Any>()

    fun setBackgroundDrawable(drawable: Drawable) {
        backgroundDrawable = drawable
    }

    fun setSelectionDrawable(drawable: Drawable) {
        selectionDrawable = drawable
    }

    fun addSpan(span: Any) {
        spans.add(span)
    }
}
