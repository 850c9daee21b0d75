package it.dorledor.fleetagent.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import it.dorledor.fleetagent.R

/**
 * A [LinearLayout] that never measures wider than [maxWidth].
 *
 * A measure wrapper, not a clamp: the children end up inside [maxWidth] because the layout no longer measures
 * beyond it.
 */
class MaxWidthLinearLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    var maxWidth: Int

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout)
        // -1 marks the attribute as unset and disables the cap.
        maxWidth = a.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_maxWidth, -1)
        a.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val available = View.MeasureSpec.getSize(widthMeasureSpec)
        // A maxWidth of 0 or -1 passes the spec through. The cap applies only when narrower than
        // available space: 600 with 1080 available gives EXACTLY 600, but with 500 available the
        // spec is unchanged. EXACTLY fixes the width even for wrap_content.
        val spec = if (maxWidth in 1 until available) {
            View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY)
        } else {
            widthMeasureSpec
        }
        super.onMeasure(spec, heightMeasureSpec)
    }
}
