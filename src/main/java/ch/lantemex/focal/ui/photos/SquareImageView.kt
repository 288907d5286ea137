/*
 * Keeps the image view square by passing the width spec as the height spec, and stores a date with
 * each view that must be assigned before it is read.
 */
package ch.lantemex.focal.ui.photos

import android.content.Context
import android.util.AttributeSet
import java.time.LocalDate

class SquareImageView : androidx.appcompat.widget.AppCompatImageView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var date: LocalDate

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Use the width spec for the height too, keeping the view square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
