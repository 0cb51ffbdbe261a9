/*
 * Adds pull-to-refresh over one attached child. A downward drag that begins while the child is at
 * its top is intercepted, the child and a hint bar move together, and releasing past trigger
 * starts a refresh. offset is the single position that both touch handling and the settle animator
 * write, and applyOffset projects it onto both views. A refresh lasts until setRefreshing(false)
 * or cancel() is called, and no drag is intercepted meanwhile.
 */
package com.zalrotia.app

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView

class PullRefreshLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var anim: ValueAnimator? = null
    private val hint: TextView
    /**
     * Bar height, and also the resting offset during a refresh, where the bar is fully shown.
     */
    private val hintH: Int
    var onRefresh: (() -> Unit)? = null
    private var offset: Int = 0
    private var refreshing: Boolean = false
    private var finishing: Boolean = false
    private val maxPull: Int
    private val trigger: Int
    private var target: View? = null
    private var downY: Float = 0.0f
    private var dragging: Boolean = false
    private val slop: Int = ViewConfiguration.get(context).scaledTouchSlop

    init {
        hintH = dp(52)
        trigger = dp(36)
        maxPull = dp(66)
        hint = TextView(context).apply {
            text = "↓ 下拉同步"
            textSize = 13.0f
            setTextColor(0xFF5A6B5E.toInt())
            gravity = Gravity.CENTER
            setBackgroundColor(0xFFF4F6F2.toInt())
            elevation = 8.0f
            // Starts one bar height above the top, so it stays hidden until offset grows.
            translationY = -hintH.toFloat()
        }
        setBackgroundColor(0xFFF4F6F2.toInt())
        addView(hint, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, hintH, Gravity.TOP))
    }

    fun attach(v: View) {
        target = v
    }

    private fun canScrollUp(): Boolean {
        return (target?.scrollY ?: 0) > 0
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (refreshing || target == null) {
            return false
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Claims the gesture only for a downward move past the touch slop. The down event
                // itself still reaches the children, and upward moves never intercept.
                if (ev.y - downY > slop && !canScrollUp()) {
                    dragging = true
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (refreshing) {
            return false
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    // Half of the drag distance, capped at maxPull.
                    offset = Math.min((ev.y - downY).coerceAtLeast(0.0f) * 0.5f, maxPull.toFloat()).toInt()
                    applyOffset()
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false
                    // At density 2, trigger is 72 px and maxPull is 132 px. A 150 px drag gives
                    // offset 75 and starts a refresh, while a 140 px drag gives 70 and springs
                    // back.
                    if (offset >= trigger) {
                        beginRefresh()
                    } else {
                        settle(0)
                    }
                    return true
                }
            }
        }
        return super.onTouchEvent(ev)
    }

    private fun beginRefresh() {
        refreshing = true
        finishing = false
        hint.text = "正在同步…"
        // From any release offset between trigger and maxPull, the animation ends at hintH, moving
        // up or down as needed.
        settle(hintH)
        onRefresh?.invoke()
    }

    /**
     * Lets the caller show a refresh it started itself, or end one. Ending animates back to 0 and
     * restores the pull text only after that animation ends.
     */
    fun setRefreshing(on: Boolean) {
        if (on) {
            if (refreshing) {
                return
            }
            finishing = false
            refreshing = true
            hint.text = "正在同步…"
            settle(hintH)
            return
        }
        if (refreshing) {
            refreshing = false
            finishing = true
            hint.text = "√ 已更新"
            settle(0) {
                finishing = false
                if (!refreshing) hint.text = "↓ 下拉同步"
            }
        }
    }

    fun cancel() {
        if (refreshing) {
            refreshing = false
            finishing = false
            settle(0)
        }
    }

    private fun applyOffset() {
        target?.translationY = offset.toFloat()
        // Keeps the bar's bottom edge on the child's top edge: at offset 0 the bar sits fully
        // above, and at hintH it is fully shown.
        hint.translationY = (offset - hintH).toFloat()
        if (!refreshing && !finishing) {
            hint.text = if (offset >= trigger) "↑ 松开立即同步" else "↓ 下拉同步"
        }
    }

    private fun settle(to: Int, onEnd: (() -> Unit)? = null) {
        // Cancelling first leaves a single animator writing offset; a cancelled animator still
        // runs its end listener.
        anim?.cancel()
        val animator = ValueAnimator.ofInt(offset, to)
        animator.duration = 220L
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener {
            offset = it.animatedValue as Int
            applyOffset()
        }
        if (onEnd != null) {
            animator.addListener(SettleEndListener(onEnd))
        }
        animator.start()
        anim = animator
    }

    private fun dp(v: Int): Int {
        // Truncates toward zero, so 66 dp at density 1.75 becomes 115 px.
        return (v * resources.displayMetrics.density).toInt()
    }
}
