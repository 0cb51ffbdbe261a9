/*
 * Defers MainActivity.renderToPngCapture until the WebView reports its current visual state ready
 * to draw. Because targetH is passed as the shared holder, the capture receives its value at that
 * moment, not its value at posting time.
 */
package com.zalrotia.app

import android.webkit.WebView
import kotlin.jvm.internal.Ref

class RenderToPngCaptureCallback internal constructor(
    private val v: WebView,
    private val done: Ref.BooleanRef,
    private val activity: MainActivity,
    private val targetH: Ref.IntRef,
    private val trimSrc: Boolean,
    private val bg: Int,
    private val exportW: Int,
    private val exportH: Int,
    private val bgHex: String,
    private val prefix: String,
    private val shareTitle: String
) : WebView.VisualStateCallback() {

    override fun onComplete(requestId: Long) {
        MainActivity.renderToPngCapture(
            done, activity, targetH, trimSrc, bg, exportW, exportH, bgHex, prefix, shareTitle, v
        )
    }
}
