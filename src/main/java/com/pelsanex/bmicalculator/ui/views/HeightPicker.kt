package com.pelsanex.bmicalculator.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.pelsanex.bmicalculator.R
import com.pelsanex.bmicalculator.utils.SizeUtils
import com.pelsanex.bmicalculator.utils.inchToCm
import kotlin.math.roundToInt

/**
 * A vertical ruler that the finger drags, in centimetres or, with app:metric="false", in feet and
 * inches. A value v (cm or in) sits at offset v * step + step; the reading rounds to whole units.
 */
class HeightPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    // Pixels per centimetre or per inch, the same for both units.
    val step = SizeUtils.dp2px(context, 8).toFloat()

    private val metric: Boolean

    private val maxValue: Int

    private var offset = step

    private var lastY = 0f

    private var onScrollChanged: (() -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textSize = SizeUtils.sp2px(context, 12).toFloat()
    }

    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(20, 20, 20)
        textSize = SizeUtils.sp2px(context, 16).toFloat()
        strokeWidth = SizeUtils.dp2px(context, 2).toFloat()
    }

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.HeightPicker)
        metric = a.getBoolean(R.styleable.HeightPicker_metric, true)
        a.recycle()
        maxValue = if (metric) 250 else 99
        isFocusableInTouchMode = true
    }

    private val value: Int
        get() = ((offset - step) / step).roundToInt()

    // In metres.
    fun getReading() = if (metric) value / 100f else value.toFloat().inchToCm() / 100

    // "170" in cm, 5'7" in feet and inches.
    val readingFormatted: String
        get() = if (metric) "$value" else "${value / 12}'${value % 12}\""

    fun setOnScrollChangedListener(listener: () -> Unit) {
        onScrollChanged = listener
    }

    fun scrollTo(offset: Float) {
        this.offset = offset.coerceIn(step, maxValue * step + step)
        invalidate()
        onScrollChanged?.invoke()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                parent.requestDisallowInterceptTouchEvent(true)
                requestFocus()
                lastY = event.y
            }
            // Dragging down brings the higher values above the centre line down to it.
            MotionEvent.ACTION_MOVE -> {
                scrollTo(offset + event.y - lastY)
                lastY = event.y
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centre = height / 2f
        val longSpacing = if (metric) 10 else 12
        val visible = (centre / step).toInt() + 1
        for (v in (value - visible).coerceAtLeast(0)..(value + visible).coerceAtMost(maxValue)) {
            val y = centre - (v * step + step - offset)
            val long = v % longSpacing == 0
            canvas.drawLine(0f, y, width / if (long) 3f else 6f, y, paint)
            if (long) canvas.drawText(if (metric) "$v" else "${v / 12}'", width / 3f + step, y, paint)
        }
        canvas.drawLine(0f, centre, width.toFloat(), centre, selectedPaint)
        canvas.drawText(readingFormatted, width * 2 / 3f, centre - step, selectedPaint)
    }
}
