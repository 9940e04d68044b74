/*
 * Draws a horizontally scrollable ruler whose selected value is the tick under the view's centre;
 * the selection is stored as an integer in tenths and reported as a float. Drags and flings move
 * startX, the screen x of the minimum tick, within bounds that keep the ruler under the centre.
 * After each move, computeCurrentValue rounds the centre to the nearest tick and the listener is
 * notified. Lifting the finger and the end of a fling animate startX so that the tick sits on the
 * centre. Set and restored values go through scrollToValue, which waits until the view has a width
 * and animates without notifying the listener.
 */
package com.pelsanex.bmicalculator.ui.views

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.os.Parcel
import android.os.Parcelable
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.dynamicanimation.animation.FlingAnimation
import androidx.dynamicanimation.animation.FloatValueHolder
import com.pelsanex.bmicalculator.R
import com.pelsanex.bmicalculator.utils.SizeUtils
import com.pelsanex.framework.utils.Utils
import kotlin.math.abs
import kotlin.math.roundToInt

class RulerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), GestureDetector.OnGestureListener {

    companion object {
        private const val TAG = "RulerView"
    }

    //可以从xml中设定刻度线的间距
    private val perWidth: Float

    //可以从xml中设定长刻度线的长度
    private val longHeight: Float

    //可以从xml中设定五号刻度线的长度
    private val middleHeight: Float

    //可以从xml中设定刻度线的宽度（像素).
    private val lineWidth: Float

    // 刻度字体大小
    val textSize: Float

    // 未处于刻度上的刻度线宽度
    private val middleLineWidth: Float

    // 刻度字与刻度线之间的间隙(像素).
    private val textMargin: Float

    //可以从xml中设定刻度线的颜色值
    private val lineColor: Int

    //可以从xml中设定的刻度所对应线的颜色值
    private val middleLineColor: Int

    //刻度字体颜色
    val textColor: Int

    //可以从xml中设定尺子的最小值（精确到0.1）
    val minValue: Int

    //可以从xml中设定尺子的最大值（精确到0.1）
    private val maxValue: Int

    //可以从xml中设定刻度线的间隔值(一个刻度线所代表的长度)
    private val spacingValue: Float

    //可以从xml中设定长刻度线的间隔值(多少单位标一个字）
    private val longSpacingValue: Int

    /**
     * Selection in tenths, for example 175 for 17.5; it is kept a multiple of spacingValue by
     * computeCurrentValue.
     */
    private var mCurrentValue: Int = 0

    /**
     * Recycled at the end of init, so it must not be read after construction.
     */
    val a: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.RulerView)

    /**
     * Running fling, if any; onScroll cancels it so a new drag takes over at once.
     */
    private var flingAnimation: FlingAnimation? = null

    /**
     * 字体画笔,字体大小,副刻度字体画笔
     */
    private val mTextPaint: TextPaint
    /**
     * Near-black label paint, used only for the label whose value equals the selection.
     */
    private val selectedTextPaint: TextPaint
    /**
     * Stroke for the fixed ring at the centre that marks the selection.
     */
    private val selectedPaint: Paint

    /**
     * 副刻度线画笔,渐变色
     */
    private val middlePaint: Paint

    /**
     * 主刻度线画笔,渐变色
     */
    private val linePaint: Paint

    /**
     * 背景色
     */
    private val bgPaint: Paint

    /**
     * 控件宽高
     */
    private var mWidth: Float = 0f
    /**
     * Both sizes come from the measure spec in onMeasure and stay 0 until the first measure, which
     * scrollToValue checks.
     */
    private var mHeight: Float = 0f

    /**
     * 刻度尺总宽度
     */
    private var totalWidth: Float

    /**
     * 刻度尺起始位置
     */
    private var startX: Float = 0f

    /**
     * 手势监听
     */
    private var mGestureDetector: GestureDetector = GestureDetector(context, this)

    /**
     * Converts tenths to units, so 175 reads as 17.5.
     */
    val currentValue: Float
        get() = mCurrentValue / 10f

    /**
     * Receives values in units; drags, flings and the snap after a fling call it, but
     * scrollToValue does not.
     */
    var onValueChangedListener: ((Float) -> Unit)? = null

    private var mIsDrawing: Boolean = false

    /**
     * Snap animation from scrollTo; a new scrollTo, a drag or a fling cancels it first.
     */
    private var valueAnimator: ValueAnimator? = null

    /**
     * Reads the attributes, sets up the paints and computes the ruler length; with min 0, max 100,
     * perWidth 5 px and spacing 1, totalWidth is 100 × 5 / 1 = 500 px.
     */
    init {
        perWidth = a.getDimension(R.styleable.RulerView_perWidth, SizeUtils.dp2px(context, 5).toFloat())
        longHeight = a.getDimension(R.styleable.RulerView_longHeight, SizeUtils.dp2px(context, 10).toFloat())
        middleHeight = a.getDimension(R.styleable.RulerView_middleHeight, SizeUtils.dp2px(context, 15).toFloat())
        lineWidth = a.getDimension(R.styleable.RulerView_lineWidth, SizeUtils.dp2px(context, 1).toFloat())
        textSize = a.getDimension(R.styleable.RulerView_textSize, SizeUtils.sp2px(context, 12).toFloat())
        middleLineWidth = a.getDimension(R.styleable.RulerView_middleLineWidth, SizeUtils.dp2px(context, 1).toFloat())
        textMargin = a.getDimension(R.styleable.RulerView_textMargin, SizeUtils.dp2px(context, 10).toFloat())
        lineColor = a.getColor(R.styleable.RulerView_lineColor, Color.GRAY)
        middleLineColor = a.getColor(R.styleable.RulerView_middleLineColor, Color.RED)
        textColor = a.getColor(R.styleable.RulerView_textColor, Color.GRAY)
        // Both bounds are in tenths, so the default maxValue of 100 means 10.0.
        minValue = a.getInt(R.styleable.RulerView_minValue, 0)
        maxValue = a.getInt(R.styleable.RulerView_maxValue, 100)
        // The step between ticks in tenths; it is read as an integer, so the loop in drawAll and
        // the rounding in computeCurrentValue always work with whole steps.
        spacingValue = a.getInt(R.styleable.RulerView_spacingValue, 1).toFloat()
        // A tick gets a label and a large dot when its tenths value is a multiple of this; the
        // default 10 labels every whole unit.
        longSpacingValue = a.getInt(R.styleable.RulerView_longSpacingValue, 10)
        // 标记字体画笔 抗锯齿，居中样式，字体大小，颜色
        mTextPaint = TextPaint()
        mTextPaint.textAlign = Paint.Align.CENTER
        mTextPaint.textSize = textSize
        mTextPaint.isAntiAlias = true
        mTextPaint.color = textColor

        // 选中字体画笔
        selectedTextPaint = TextPaint()
        selectedTextPaint.textAlign = Paint.Align.CENTER
        selectedTextPaint.textSize = textSize
        selectedTextPaint.isAntiAlias = true
        selectedTextPaint.color = Color.rgb(20, 20, 20)

        // 选中刻度
        selectedPaint = Paint()
        selectedPaint.isAntiAlias = true
        selectedPaint.style = Paint.Style.STROKE
        selectedPaint.color = Color.rgb(20, 20, 20)
        selectedPaint.strokeWidth = middleLineWidth

        // 副刻度线画笔 抗锯齿，线条类型，颜色，线条宽度
        middlePaint = Paint()
        middlePaint.isAntiAlias = true
        middlePaint.style = Paint.Style.STROKE
        middlePaint.color = middleLineColor
        middlePaint.strokeWidth = middleLineWidth
        // Under DST_IN a shape keeps the pixels already on the canvas, scaled by the source alpha,
        // instead of laying down its own colour; the same applies to linePaint.
        middlePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

        // 主刻度线画笔
        linePaint = Paint()
        linePaint.style = Paint.Style.STROKE
        linePaint.isAntiAlias = true
        linePaint.color = lineColor
        linePaint.strokeWidth = lineWidth
        linePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

        // 背景
        bgPaint = Paint()
        bgPaint.style = Paint.Style.FILL_AND_STROKE
        bgPaint.isAntiAlias = true
        bgPaint.color = Color.WHITE

        // 刻度线总长度
        totalWidth = (maxValue - minValue) * perWidth / spacingValue
        // Must come after every read from a, since the TypedArray cannot be used once recycled.
        a.recycle()
        // Lets the view take focus in touch mode, so requestFocus in onScroll can pull focus away
        // from a text field.
        isFocusableInTouchMode = true
        isFocusable = true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Keeps scrolling parents from taking over the gesture while the ruler is being
            // dragged.
            MotionEvent.ACTION_DOWN -> parent.requestDisallowInterceptTouchEvent(true)
            // Snaps to the current tick; this runs before the detector sees the same ACTION_UP, so
            // a fling detected there cancels this snap.
            MotionEvent.ACTION_UP -> scrollToValue(currentValue)
        }
        mGestureDetector.onTouchEvent(event)
        // Every event is consumed, whatever the detector callbacks return.
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The ruler and the selection ring are drawn from these sizes.
        mWidth = MeasureSpec.getSize(widthMeasureSpec).toFloat()
        mHeight = MeasureSpec.getSize(heightMeasureSpec).toFloat()
        // 初始化起始位置
        if (startX == 0f) {
            startX = mWidth / 2
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Colours are parsed as ARGB: the gradient is fully opaque at both ends and less opaque
        // between stops 0.4 and 0.6. Under DST_IN only this alpha matters.
        val colorArray = intArrayOf(
            Color.parseColor("#FF000000"),
            Color.parseColor("#CD000000"),
            Color.parseColor("#CD000000"),
            Color.parseColor("#FF000000")
        )
        val stopsArray = floatArrayOf(0f, 0.4f, 0.6f, 1f)

        // Runs diagonally from the top-left to the bottom-right corner and is rebuilt on every
        // size change so that it spans the new bounds.
        val shader = LinearGradient(
            0f, 0f, width.toFloat(), height.toFloat(),
            colorArray, stopsArray,
            Shader.TileMode.CLAMP
        )

        linePaint.shader = shader
        middlePaint.shader = shader
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawAll(canvas)
    }

    @Synchronized
    private fun drawAll(canvas: Canvas) {
        // The white background goes first, so the DST_IN strokes that follow act on it.
        canvas.drawRect(0f, 0f, mWidth, mHeight, bgPaint)

        // 绘制主刻度线
        canvas.drawLine(startX, mHeight - longHeight, startX + totalWidth, mHeight - longHeight, linePaint)

        // Only ticks within 20 tenths either side of the selection are drawn; for example, with
        // the selection at 175 and spacing 1, i runs from 155 to 195, and labels appear at 160,
        // 170, 180 and 190.
        var i = mCurrentValue - 20.0f
        while (i <= mCurrentValue + 20.0f) {
            // i starts from an integer and steps by a whole spacing, so this float remainder is
            // exact.
            if (i % (longSpacingValue) == 0.0f) {
                // 绘制长刻度点
                canvas.drawCircle(
                    startX + (i - minValue) * perWidth / spacingValue,
                    mHeight - longHeight,
                    3f,
                    middlePaint
                )
                // 绘制主刻度线文字
                val curValue = String.format("%.1f", i / 10)
                // Screen x of the tick; with startX −335, minimum 0 and perWidth 5, the tick 175
                // lands at −335 + 875 = 540, the centre of a 1080 px view.
                val xPos = startX + (i - minValue) * perWidth / spacingValue
                val yPos = mHeight - longHeight - textMargin
                // Picks the selected label only when the selection falls on a labelled tick.
                val textPaint = if (abs(i - mCurrentValue) < 0.1) {
                    selectedTextPaint
                } else {
                    mTextPaint
                }
                canvas.drawText(curValue, xPos, yPos, textPaint)
            } else {
                // 绘制副刻度线
                canvas.drawCircle(
                    startX + (i - minValue) * perWidth / spacingValue,
                    mHeight - middleHeight,
                    0.5f,
                    middlePaint
                )
            }
            i += spacingValue
        }

        // 绘制选中小圆点
        canvas.drawCircle(mWidth / 2, mHeight - middleHeight, 4f, selectedPaint)
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // Taking focus here pulls it from any input field before the keyboard is hidden.
        if (!hasFocus()) {
            requestFocus()
            val activity = Utils.getActivity(context)
            // The !! throws a NullPointerException if no activity is returned for the context.
            Utils.hideKeyboard(activity!!)
        }
        // A drag overrides both animations; otherwise they would keep overwriting startX.
        if (valueAnimator != null && valueAnimator!!.isRunning) {
            valueAnimator!!.cancel()
            valueAnimator = null
        }
        if (flingAnimation != null && flingAnimation!!.isRunning) {
            flingAnimation!!.cancel()
            flingAnimation = null
        }
        // 判断滑动位置边界
        startX = (startX - distanceX).coerceIn(mWidth / 2 - totalWidth, mWidth / 2)
        // startX was just clamped between mWidth/2 − totalWidth and mWidth/2; with a 1080 px width
        // and a 1000 px ruler that is −460 to 540, so the centre never leaves the ruler.
        computeCurrentValue()
        onValueChangedListener?.invoke(mCurrentValue / 10f)
        invalidate()
        return true
    }

    /**
     * Turns the centre's offset from startX into a value and rounds it to a tick; with min 0,
     * perWidth 5, spacing 1 and an offset of 13 px, value is 2.6, newValue is 2 and the remainder
     * of 0.6 rounds up to 3.
     */
    private fun computeCurrentValue() {
        // 中心点刻度值 = 最小值 + 偏移格数 × 刻度线间隔的值，再四舍五入到间隔的整数倍
        val value = minValue + (mWidth / 2 - startX) / perWidth * spacingValue

        // Truncates to a whole number of steps counted from 0, not from minValue.
        val newValue = (value / spacingValue).toInt() * spacingValue.toInt()
        // Moves up one step when the remainder is at least half a step.
        mCurrentValue = if (value - newValue >= spacingValue / 2f) {
            newValue + spacingValue.toInt()
        } else {
            newValue
        }
    }

    /**
     * The return values here only affect what the detector returns, which onTouchEvent ignores.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return true
    }

    override fun onLongPress(e: MotionEvent) {}

    /**
     * A positive velocityX raises startX and so lowers the value, matching the direction of a
     * drag.
     */
    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        // Cancels the snap that ACTION_UP started just before this callback, so the fling decides
        // the final position.
        if (valueAnimator != null && valueAnimator!!.isRunning) {
            valueAnimator!!.cancel()
            valueAnimator = null
        }
        // The fling moves startX directly, starting at its current value, within the drag bounds.
        flingAnimation = FlingAnimation(FloatValueHolder(startX))
            .setStartVelocity(velocityX)
            .setMinValue(mWidth / 2 - totalWidth)
            .setMaxValue(mWidth / 2)
            .addUpdateListener { _, value, _ ->
                startX = value
                // Recomputes the selection for each frame of the fling.
                computeCurrentValue()
                onValueChangedListener?.invoke(mCurrentValue / 10f)
                invalidate()
            }
            .addEndListener { _, _, _, _ ->
                scrollTo((currentValue * 10).roundToInt(), true)
            }
        // On finishing, the end listener animates to the selection so that the tick is centred,
        // and notifies the listener along the way.
        flingAnimation!!.start()
        return true
    }

    override fun onShowPress(e: MotionEvent) {}


    /**
     * Moves the tick for value, given in tenths, to the centre over 300 ms; values outside the min
     * and max bounds are ignored.
     */
    private fun scrollTo(value: Int, showChange: Boolean) {
        Log.d(TAG, "scrollTo $value")
        if (value < minValue || value > maxValue) {
            return
        }
        // Current screen x of that tick; with startX 540, minimum 0, perWidth 5 and value 100, dx
        // is 1040, so the target startX is 540 − 500 = 40, which computeCurrentValue reads back as
        // 100.
        val dx = startX + (value - minValue) / spacingValue * perWidth
        if (valueAnimator != null && valueAnimator!!.isRunning) {
            valueAnimator!!.cancel()
            valueAnimator = null
        }
        // The target is measured from the current startX, so the result is right whatever position
        // the ruler starts from.
        val animator = ValueAnimator.ofFloat(startX, startX - (dx - mWidth / 2))
        animator.interpolator = DecelerateInterpolator()
        animator.duration = 300
        animator.addUpdateListener { animation ->
            startX = animation.animatedValue as Float
            computeCurrentValue()
            // mCurrentValue still follows the animation when showChange is false; only the
            // listener call is skipped.
            if (showChange) {
                onValueChangedListener?.invoke(mCurrentValue / 10f)
            }
            invalidate()
        }
        animator.start()
        valueAnimator = animator
    }

    fun scrollToValue(value: Float) {
        // Converts units to tenths, so 17.5 becomes 175, before checking the bounds.
        val v = value * 10
        if (v > maxValue || v < minValue) {
            return
        }
        // Before measurement the centre is unknown, so the call retries every 500 ms until the
        // view has a width. While detached, the view holds the retry until it is attached again.
        if (mWidth == 0f) {
            postDelayed({ scrollToValue(value) }, 500)
            return
        }
        // Rounds so that float error in value × 10 cannot truncate to the tick below.
        scrollTo(v.roundToInt(), false)
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        val savedState = SavedState(superState)
        // Saves the integer in tenths, which avoids float rounding when it is restored.
        savedState.currentValue = mCurrentValue
        Log.d(TAG, "onSaveInstanceState: mCurrentValue: $mCurrentValue")
        return savedState
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // The cast throws if the state was not produced by onSaveInstanceState.
        val savedState: SavedState = state as SavedState
        super.onRestoreInstanceState(savedState.superState)
        mCurrentValue = savedState.currentValue
        Log.d(TAG, "onRestoreInstanceState: mCurrentValue: $mCurrentValue")
        // Restoring can happen before the view has a width; scrollToValue then retries until the
        // view has been measured.
        scrollToValue(mCurrentValue / 10f)
    }

    /**
     * Parcels the selection after the parent's state; the constructor that takes a Parcel must
     * read the fields in the same order.
     */
    class SavedState : BaseSavedState {
        var currentValue: Int = 0

        constructor(superState: Parcelable?) : super(superState)

        constructor(source: Parcel) : super(source) {
            currentValue = source.readInt()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(currentValue)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel) = SavedState(source)
                override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
            }
        }
    }
}
