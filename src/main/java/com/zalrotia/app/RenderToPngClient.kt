/*
 * Begins the measure step of a PNG export once the page has loaded. The Ref holders go by
 * reference into both scheduled calls, so done, measured, probed and targetH written by whichever
 * call runs first are seen by the later one. The other arguments are fixed for each client.
 */
package com.zalrotia.app

import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref

class RenderToPngClient internal constructor(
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
) : WebViewClient() {

    override fun onPageFinished(v: WebView, url: String) {
        // Measure once the next visual state is ready, and again after a delay.
        v.postVisualStateCallback(
            77L,
            RenderToPngMeasureCallback(
                v, done, measured, probed, density, targetH, activity, trimSrc, bg, exportW, exportH, bgHex, prefix,
                shareTitle
            )
        )
        // Runs on the WebView's thread 900 ms after load, whether or not the visual-state callback
        // has fired.
        v.postDelayed({
            MainActivity.renderToPngMeasure(
                done, measured, probed, density, targetH, activity, trimSrc, bg, exportW, exportH, bgHex, prefix,
                shareTitle, v
            )
        }, 900L)
    }
}
