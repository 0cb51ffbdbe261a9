package com.zalrotia.app

import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.security.Security
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Plays the WebViews' part: page loads, the answer to the height question, and the frame and
 * touches of a device's WebView. At density 2 the pull trigger is 72 px: a 150 px drag pulls 75 px.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class MainActivityTest {
    init {
        AndroidKeyStore.install()
    }

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val content = activity.requireViewById<ViewGroup>(android.R.id.content)
    private val pull = content.getChildAt(0) as PullRefreshLayout
    private val hint = pull.getChildAt(0) as TextView
    private val web = pull.getChildAt(1) as WebView
    private val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
    private val secrets = Secrets(activity)

    /**
     * Runs the main-looper tasks that fall due within ms, which is how delays such as the 900 ms
     * fallback are reached.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Calls the client the activity installed, as a real WebView would when a load ends.
     */
    private fun pageLoads(v: WebView) = shadowOf(v).webViewClient.onPageFinished(v, "")

    private fun page() = shadowOf(web).lastLoadDataWithBaseURL.data

    private fun touch(action: Int, y: Float) = pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50f, y, 0))

    /**
     * Web gets the pull layout's size and a listener that takes every touch, so a pull only
     * happens if the layout intercepts the drag. The drag goes down at 100, passes 140, and ends
     * at 100 + dy.
     */
    private fun drag(dy: Float) {
        web.right = pull.width
        web.bottom = pull.height
        web.setOnTouchListener { _, _ -> true }
        touch(MotionEvent.ACTION_DOWN, 100f)
        touch(MotionEvent.ACTION_MOVE, 140f)
        touch(MotionEvent.ACTION_MOVE, 100f + dy)
        touch(MotionEvent.ACTION_UP, 100f + dy)
    }

    /** Answers a menu item's dialog and returns what its fields showed. */
    private fun dialog(item: String, email: String?, password: String?, button: Int): List<String> {
        activity.onOptionsItemSelected(menu.findMenuItem(item))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val box = shadowOf(dialog).view as LinearLayout
        // Fields are read in the order account adds them: email first, then password.
        val fields = (0..1).map { box.getChildAt(it) as EditText }
        val shown = fields.map { it.text.toString() }
        email?.let { fields[0].setText(it) }
        password?.let { fields[1].setText(it) }
        dialog.getButton(button).performClick()
        // idle(0) runs what the click posted, such as the reload.
        idle(0)
        return shown
    }

    private fun exported(v: WebView, height: String, title: String): Bitmap {
        pageLoads(v)
        // By the time this step is done the height question has been asked, so the next line can
        // answer it.
        idle(900)
        shadowOf(v).lastEvaluatedJavascriptCallback.onReceiveValue(height)
        // Gives the 900 ms fallback time to capture and start the chooser.
        idle(900)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The chooser wraps the send intent under EXTRA_INTENT, and the PNG's URI is that intent's
        // EXTRA_STREAM.
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        return activity.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
    }

    @Test
    fun pullPastTriggerRefreshesUntilThePageLoads() {
        pageLoads(web)
        idle(300)
        val first = shadowOf(web).lastLoadDataWithBaseURL
        drag(150f)
        assertEquals("正在同步…", hint.text)
        // A new load record shows the pull called show().
        assertNotSame(first, shadowOf(web).lastLoadDataWithBaseURL)
        pageLoads(web)
        assertEquals("√ 已更新", hint.text)
        pull.setRefreshing(true)
        assertEquals("正在同步…", hint.text)
        pageLoads(web)
        idle(300)
        assertEquals("↓ 下拉同步", hint.text)

        val second = shadowOf(web).lastLoadDataWithBaseURL
        // 140 px pulls 70 px, under the 72 px trigger, so the view springs back and nothing
        // reloads.
        drag(140f)
        idle(300)
        assertEquals(0f, web.translationY)
        assertSame(second, shadowOf(web).lastLoadDataWithBaseURL)
    }

    @Test
    fun whileRefreshingNoDragIsInterceptedAndCancelShowsNoUpdate() {
        // The activity starts out refreshing, because onCreate calls reload().
        assertEquals("正在同步…", hint.text)
        assertFalse(pull.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 100f, 0)))
        assertFalse(pull.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50f, 250f, 0)))
        pull.cancel()
        assertNotEquals("√ 已更新", hint.text)
        idle(300)
        pageLoads(web)
        assertEquals("↓ 下拉同步", hint.text)
    }

    @Test
    fun loginsAreSavedEncryptedUnlinkedAndLoggedOut() {
        dialog("Garmin 账号", "g@example.com", "g-pass", BUTTON_POSITIVE)
        dialog("COROS 账号", "c@example.com", "c-pass", BUTTON_POSITIVE)
        assertEquals("c-pass", secrets.corosPassword())
        // No stored preference equals the plain password.
        assertTrue(activity.getSharedPreferences("gc_secrets", 0).all.values.none { it == "g-pass" })
        assertTrue(page().contains("g@example.com") && page().contains("c@example.com"))
        // Saving with an empty password is ignored; the list holds what the dialog showed before
        // editing.
        assertEquals(listOf("g@example.com", "g-pass"), dialog("Garmin 账号", "x@example.com", "", BUTTON_POSITIVE))
        assertEquals("g@example.com", secrets.email())

        dialog("COROS 账号", null, null, BUTTON_NEUTRAL)
        assertNull(secrets.corosEmail())
        assertEquals("g-pass", secrets.password())
        assertFalse(page().contains("c@example.com"))
        activity.onOptionsItemSelected(menu.findMenuItem("退出登录"))
        assertNull(secrets.password())
        assertFalse(page().contains("g@example.com"))
    }

    @Test
    fun unreadableOrMissingPartsReadAsNull() {
        val prefs = activity.getSharedPreferences("gc_secrets", 0)
        secrets.save("g@example.com", "g-pass")
        // Replacing the stored pwd value makes password() read null instead of throwing.
        prefs.edit().putString("pwd", "AAAAAAAAAAAAAAAAAAAAAAAAAAAA").commit()
        assertNull(secrets.password())
        secrets.saveCoros("c@example.com", "c-pass")
        prefs.edit().remove("coros_iv").commit()
        assertNull(secrets.corosPassword())

        secrets.save("g@example.com", "g-pass")
        // With the provider removed, save still stores the email, while the password reads null
        // after the provider is registered again.
        Security.removeProvider(AndroidKeyStore.NAME)
        secrets.save("n@example.com", "n-pass")
        AndroidKeyStore.install()
        assertEquals("n@example.com", secrets.email())
        assertNull(secrets.password())
    }

    @Test
    fun shareMenuSavesThePageTrimmedToItsHeightAndSharesIt() {
        activity.onOptionsItemSelected(menu.findMenuItem("分享图片"))
        val png = exported(content.getChildAt(0) as WebView, "300", "分享图片")
        assertEquals(1080, png.width)
        // 300 CSS px at xhdpi density 2 gives 600 px.
        assertEquals(600, png.height)
        assertEquals(Color.parseColor("#F4F6F2"), png.getPixel(500, 100))
        // The render view has been removed, leaving only the pull layout.
        assertEquals(1, content.childCount)
    }

    @Test
    fun withoutTrimTheHeightStaysAndASecondTriggerDoesNothing() {
        activity.renderToPng("<p>x</p>", 200, 120, false, "#203040", "t", "share")
        val v = content.getChildAt(0) as WebView
        pageLoads(v)
        idle(900)
        val asked = shadowOf(v).lastEvaluatedJavascriptCallback
        asked.onReceiveValue("300")
        assertEquals(120, exported(v, "300", "share").height)
        // The same callback shows that no second height question was asked, and the second answer
        // of 300 is ignored.
        assertSame(asked, shadowOf(v).lastEvaluatedJavascriptCallback)
        // Only one chooser was started, so the second trigger did not capture again.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
