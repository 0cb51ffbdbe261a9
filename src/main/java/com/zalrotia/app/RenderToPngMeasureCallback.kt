/*
 * Carries the export arguments into a WebView visual-state callback, so
 * MainActivity.renderToPngMeasure runs once the WebView's content as of the posting is ready to
 * draw. The Ref fields are the same objects the posting client holds.
 */
package com.zalrotia.app

import android.webkit.WebView
import kotlin.jvm.internal.Ref

class RenderToPngMeasureCallback internal constructor(
    private val v: WebView,
    private val done: Ref.BooleanRef,
    private val measured: Ref.BooleanRef,
    private val probed: Ref.BooleanRef,
    private val density: Float,
    private val targetH: Ref.IntRef,
    private val activity: MainActivity,
    private val trimSrc: Boolean,
    private val bg: Int,
    private val exportW: Int,
    private val exportH: Int,
    private val bgHex: String,
    private val prefix: String,
    private val shareTitle: String
) : WebView.VisualStateCallback() {

    /**
     * requestId is ignored, so every completion measures with the same arguments.
     */
    override fun onComplete(requestId: Long) {
        MainActivity.renderToPngMeasure(
            done, measured, probed, density, targetH, activity, trimSrc, bg, exportW, exportH, bgHex, prefix,
            shareTitle, v
        )
    }
}
