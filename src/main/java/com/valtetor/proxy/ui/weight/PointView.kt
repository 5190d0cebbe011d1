/*
 * Draws a solid anti-aliased circle whose fill color comes from a required styled attribute and
 * can be replaced later through setFillColor. onSizeChanged stores half the smaller side, and
 * onDraw uses that one value as the x, the y and the radius, so the circle fills a square set at
 * the view's top-left corner.
 */
package com.valtetor.proxy.ui.weight

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import com.xaitech.orange.R

/**
 * 一个填充实心圆的View
 */
class PointView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private val mPaint = Paint()
    private var mCenterPoint: Float = 0f

    //圆的填充色
    private var mFillColor: Int

    init {
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.PointView)
        mFillColor = typeArray.getColor(R.styleable.PointView_circleFill, 0)
        typeArray.recycle()
        // A color of 0 fails construction, whether the attribute is missing or set to fully
        // transparent black.
        if (mFillColor == 0) throw RuntimeException("no color")
        mPaint.isAntiAlias = true
        mPaint.color = mFillColor
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawCircle(mCenterPoint, mCenterPoint, mCenterPoint, mPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // For example, a 40x30 view gives 15, which draws a circle of radius 15 centered at
        // (15,15).
        mCenterPoint = Math.min(w, h) / 2f
    }

    fun setFillColor(@ColorInt color: Int) {
        mFillColor = color
        mPaint.color = color
        invalidate()
    }
}
