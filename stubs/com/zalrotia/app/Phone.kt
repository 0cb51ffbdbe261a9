/*
 * The start on Robolectric, the app's host here. It does the phone's part and no more: the
 * keystore stand-in, the launch, the page load that Robolectric's WebView never makes, and it
 * prints what the screen shows.
 */
package com.zalrotia.app

import android.text.Html
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Phone {
    @Test
    fun start() {
        AndroidKeyStore.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pull = activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as PullRefreshLayout
        val web = pull.getChildAt(1) as WebView
        shadowOf(web).webViewClient.onPageFinished(web, "")
        println(activity.title)
        println(Html.fromHtml(shadowOf(web).lastLoadDataWithBaseURL.data, 0).toString().trim())
    }
}
