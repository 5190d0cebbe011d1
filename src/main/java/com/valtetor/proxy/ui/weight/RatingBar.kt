/*
 * Shows a horizontal row of star images. Their count, size, drawables and initial step come from
 * styled attributes that init checks. Every attach rebuilds the stars, and the first selectStep of
 * them show the selected drawable. Each star's tag holds its 1-based position. A click goes
 * through ViewClickListener to onStarClicked, which stores that position, repaints every star and
 * then tells the listener.
 */
package com.valtetor.proxy.ui.weight

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.valtetor.proxy.ui.activity.ViewClickListener
import kotlin.math.roundToInt
import com.xaitech.orange.R

class RatingBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    //星星大小
    private var starImageSize = 0f
    //星星的数量
    private var starCount: Int = 0
    //普通状态星星的图片
    private var starNormal: Drawable? = null
    //被选中状态星星的图片
    private var starSelect: Drawable? = null
    //该RatingBar所设定的星数
    private var starStep: Int = 0

    /**
     * The number of stars shown as selected, starting at starStep and later set to the tag of the
     * clicked star.
     */
    private var selectStep = 0
    private var mListener: OnRatingChangeListener? = null

    init {
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.RatingBar)
        starImageSize = typeArray.getDimension(R.styleable.RatingBar_starImageSize, 0f)
        starCount = typeArray.getInt(R.styleable.RatingBar_starCount, 0)
        starNormal = typeArray.getDrawable(R.styleable.RatingBar_starNormal)
        starSelect = typeArray.getDrawable(R.styleable.RatingBar_starSelected)
        starStep = typeArray.getInt(R.styleable.RatingBar_starStep, 0)
        typeArray.recycle()
        if (starImageSize == 0f) throw RuntimeException("starImageSize=0")
        if (starCount == 0) throw RuntimeException("starCount=0")
        if (starNormal == null) throw RuntimeException("starNormal is null")
        if (starSelect == null) throw RuntimeException("starSelect is null")
        // A negative starStep passes this check, and then no star draws as selected.
        if (starStep > starCount) throw RuntimeException("starStep > starCount")
        selectStep = starStep
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A bar attached again builds its stars anew, showing the step chosen so far.
        removeAllViews()
        val widthHeight = starImageSize.roundToInt()
        for (i in 0 until starCount) {
            val drawable = if (i < selectStep) starSelect!! else starNormal!!
            val imageView = getStarImageView(widthHeight, drawable)
            // onStarClicked reads this 1-based tag as the new step, so clicking the third star
            // selects three stars.
            imageView.tag = i + 1
            addView(imageView)
            imageView.setOnClickListener(ViewClickListener(this, 3))
        }
    }

    private fun getStarImageView(width: Int, drawable: Drawable): ImageView {
        val imageView = ImageView(context)
        // A width of 0 with weight 1 splits the bar's width evenly among the stars; only the
        // height comes from starImageSize.
        val lp = LayoutParams(0, width)
        lp.weight = 1f
        imageView.layoutParams = lp
        imageView.setImageDrawable(drawable)
        return imageView
    }

    private fun updateStarState() {
        for (i in 0 until childCount) {
            // Casts every child to ImageView, so any other kind of child in the bar would throw
            // here.
            val imageView = getChildAt(i) as ImageView
            val drawable = if (i < selectStep) starSelect!! else starNormal!!
            imageView.setImageDrawable(drawable)
        }
        // The listener is called on every click, even when the same star is clicked again and the
        // step stays the same.
        mListener?.onRatingChanged(selectStep)
    }

    fun setListener(listener: OnRatingChangeListener) {
        mListener = listener
    }

    fun interface OnRatingChangeListener {
        fun onRatingChanged(step: Int)
    }

    companion object {
        @JvmStatic
        fun onStarClicked(bar: RatingBar, view: View) {
            // A view whose tag isn't an Int throws ClassCastException here.
            bar.selectStep = view.tag as Int
            bar.updateStarState()
        }
    }
}
