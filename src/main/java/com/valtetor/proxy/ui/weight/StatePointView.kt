/*
 * Draws a circle that is filled with the connected color after setConnectState(true), and
 * otherwise outlined in the normal color. Both colors are required styled attributes.
 * onSizeChanged stores half the smaller side as both the center coordinate and the outer radius.
 * onDraw picks color and style on every draw from mIsConnected.
 */
package com.valtetor.proxy.ui.weight

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.valtetor.proxy.utils.DisplayUtil
import kotlin.math.min
import com.xaitech.orange.R

/**
 * 可以实心或空心切换的圆
 */
class StatePointView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val mPaint = Paint()
    private var mCenterPoint: Float = 0f
    /**
     * Starts as false, so the outline is drawn until setConnectState(true) is called.
     */
    private var mIsConnected = false

    //圆的填充色
    private val mNormalColor: Int
    private val mConnectedColor: Int

    init {
        val typeArray = context.obtainStyledAttributes(attrs, R.styleable.StatePointView)
        mNormalColor = typeArray.getColor(R.styleable.StatePointView_normalColor, 0)
        mConnectedColor = typeArray.getColor(R.styleable.StatePointView_connectedColor, 0)
        typeArray.recycle()
        // If either color resolves to 0, construction fails.
        if (mNormalColor == 0 || mConnectedColor == 0) throw RuntimeException("no color")
        mPaint.isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        var radius = mCenterPoint
        if (mIsConnected) {
            mPaint.color = mConnectedColor
            mPaint.style = Paint.Style.FILL
        } else {
            mPaint.color = mNormalColor
            mPaint.style = Paint.Style.STROKE
            // The stroke is 1dp, converted to pixels on each draw. For example, radius 20 with a
            // 3px stroke draws the ring at radius 17.
            mPaint.strokeWidth = DisplayUtil.dpToPx(context, 1f).toFloat()
            //扣除边线的宽度
            radius -= mPaint.strokeWidth
        }
        canvas.drawCircle(mCenterPoint, mCenterPoint, radius, mPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mCenterPoint = min(w, h) / 2f
    }

    fun setConnectState(isConnected: Boolean) {
        mIsConnected = isConnected
        invalidate()
    }
}
