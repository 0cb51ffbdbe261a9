/*
 * The app's one screen: a page of the saved Garmin and COROS logins in a PullRefreshLayout, whose
 * pull shows it again. The menu edits the logins through Secrets, logs out, and shares the page as
 * a PNG (renderToPng, then the measure and capture steps that the RenderToPng callbacks schedule).
 */
package com.zalrotia.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Fields are lateinit because they need the Activity's context; pull and web are both set in
 * onCreate before the first reload() starts a load.
 */
class MainActivity : Activity() {
    private lateinit var secrets: Secrets
    private lateinit var pull: PullRefreshLayout
    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        secrets = Secrets(this)
        web = WebView(this)
        web.setBackgroundColor(Color.parseColor(BG))
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                // Any finished load ends the refreshing state, whether it was started by reload()
                // or by a pull.
                pull.setRefreshing(false)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a main-frame failure cancels the refresh; a failing subresource leaves it
                // to onPageFinished.
                if (request.isForMainFrame) {
                    pull.cancel()
                }
            }
        }
        // The client above refers to pull before it is assigned, which works because its callbacks
        // come from loads and the first load starts in reload() at the end of onCreate.
        pull = PullRefreshLayout(this)
        pull.addView(web)
        pull.attach(web)
        // Unlike reload(), a pull calls show() without setRefreshing(true).
        pull.onRefresh = { show() }
        setContentView(pull)
        reload()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Each item id is a companion constant that onOptionsItemSelected matches.
        menu.add(0, GARMIN, 0, "Garmin 账号")
        menu.add(0, COROS, 0, "COROS 账号")
        menu.add(0, SHARE, 0, "分享图片")
        menu.add(0, LOGOUT, 0, "退出登录")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            GARMIN -> account(false)
            COROS -> account(true)
            // Renders the same HTML as the screen into a 1080-wide image whose 1920 height is
            // replaced by the page's own height, because trimSrc is true.
            SHARE -> renderToPng(page(), 1080, 1920, true, BG, "zalrotia", "分享图片")
            LOGOUT -> {
                secrets.clear()
                // Redraws the page so the cleared logins no longer show.
                reload()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Edits one login. Saving needs both fields; the COROS dialog can also unlink COROS.
     */
    private fun account(coros: Boolean) {
        // A null stored value leaves the field empty, since setText treats null as empty text.
        val email = EditText(this).apply {
            hint = "邮箱"
            setText(if (coros) secrets.corosEmail() else secrets.email())
        }
        val password = EditText(this).apply {
            hint = "密码"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setText(if (coros) secrets.corosPassword() else secrets.password())
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(email)
            addView(password)
        }
        val builder = AlertDialog.Builder(this)
            .setTitle(if (coros) "COROS 账号" else "Garmin 账号")
            .setIcon(if (coros) R.drawable.ic_logo_coros else R.drawable.ic_logo_garmin)
            .setView(box)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                val e = email.text.toString()
                val p = password.text.toString()
                // If either field is empty, the dialog closes without saving or reloading, so the
                // stored login stays as it was.
                if (e.isNotEmpty() && p.isNotEmpty()) {
                    if (coros) secrets.saveCoros(e, p) else secrets.save(e, p)
                    reload()
                }
            }
        // Only the coros dialog gets the unlink button, and its clearCoros leaves the other login
        // in place.
        if (coros) {
            builder.setNeutralButton("解除绑定") { _, _ ->
                secrets.clearCoros()
                reload()
            }
        }
        builder.show()
    }

    private fun page(): String {
        // Each row shows a stored email or a placeholder, so the page reflects the current Secrets
        // on every call.
        return "<html><body style=\"background:$BG;color:$FG;margin:16px\">" +
            row("Garmin", secrets.email()) + row("COROS", secrets.corosEmail()) + "</body></html>"
    }

    /**
     * htmlEncode makes characters such as < or & in an email show as text instead of being read as
     * markup.
     */
    private fun row(service: String, email: String?) =
        "<p><b>$service</b><br>${email?.let { TextUtils.htmlEncode(it) } ?: "未保存"}</p>"

    private fun show() {
        // The null base URL gives the page no origin; the HTML is built in place each time.
        web.loadDataWithBaseURL(null, page(), "text/html", "utf-8", null)
    }

    /**
     * A refresh that the app starts itself shows in the pull layout until the page finishes.
     */
    private fun reload() {
        pull.setRefreshing(true)
        show()
    }

    fun renderToPng(
        html: String, exportW: Int, exportH: Int, trimSrc: Boolean, bgHex: String, prefix: String, shareTitle: String
    ) {
        // These Ref holders are passed separately to the client, the measure step and the capture
        // step, so all of them see each other's writes. done keeps the capture to one run, probed
        // keeps the height question to one, and measured keeps its answer to one use.
        val done = Ref.BooleanRef()
        val measured = Ref.BooleanRef()
        val probed = Ref.BooleanRef()
        // Starts at exportH and keeps it unless trimSrc and a numeric answer replace it.
        val targetH = Ref.IntRef().apply { element = exportH }
        val bg = Color.parseColor(bgHex)
        val v = WebView(this)
        // JavaScript is needed so that evaluateJavascript can read the page height.
        v.settings.javaScriptEnabled = true
        v.setBackgroundColor(bg)
        // Gives the off-screen view its size before loading, so the page lays out at export width.
        layOut(v, exportW, exportH)
        // Attached behind the opaque pull layout, so that its posted calls and visual-state
        // callbacks run while nothing of it shows.
        requireViewById<ViewGroup>(android.R.id.content).addView(v, 0)
        v.webViewClient = RenderToPngClient(
            done, measured, probed, resources.displayMetrics.density, targetH, this, trimSrc, bg, exportW, exportH,
            bgHex, prefix, shareTitle
        )
        v.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    companion object {
        private const val GARMIN = 1
        private const val COROS = 2
        private const val SHARE = 3
        private const val LOGOUT = 4
        private const val BG = "#F4F6F2"
        private const val FG = "#5A6B5E"

        private fun layOut(v: WebView, w: Int, h: Int) {
            // The EXACTLY specs force the size whatever the parent would offer, and the layout
            // params keep that size if the parent lays out again.
            v.layoutParams = FrameLayout.LayoutParams(w, h)
            v.measure(
                View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
            )
            v.layout(0, 0, w, h)
        }

        /**
         * Whichever trigger comes first asks the page once for its height (probed); its answer
         * sets targetH and schedules the capture once (measured).
         */
        @JvmStatic
        fun renderToPngMeasure(
            done: Ref.BooleanRef, measured: Ref.BooleanRef, probed: Ref.BooleanRef, density: Float,
            targetH: Ref.IntRef, activity: MainActivity, trimSrc: Boolean, bg: Int, exportW: Int, exportH: Int,
            bgHex: String, prefix: String, shareTitle: String, v: WebView
        ) {
            if (probed.element) {
                return
            }
            probed.element = true
            v.evaluateJavascript("document.documentElement.scrollHeight") { answer ->
                if (!measured.element) {
                    measured.element = true
                    // The answer is the script result as a string; toFloatOrNull yields null for a
                    // non-numeric answer such as "null", and then the height stays as it was.
                    val css = answer?.toFloatOrNull()
                    if (trimSrc && css != null) {
                        // CSS pixels times density give bitmap pixels: 300 at density 2 is 600,
                        // and toInt truncates, so 300.4 gives 600.
                        targetH.element = (css * density).toInt()
                    }
                    // Relaying out at the new height before capture lets the draw cover the whole
                    // page.
                    layOut(v, exportW, targetH.element)
                    v.postVisualStateCallback(
                        78L,
                        RenderToPngCaptureCallback(
                            v, done, activity, targetH, trimSrc, bg, exportW, exportH, bgHex, prefix, shareTitle
                        )
                    )
                    // The 900 ms fallback and the visual-state callback both lead to capture, and
                    // the done flag turns whichever comes second into a no-op.
                    v.postDelayed({
                        renderToPngCapture(
                            done, activity, targetH, trimSrc, bg, exportW, exportH, bgHex, prefix, shareTitle, v
                        )
                    }, 900L)
                }
            }
        }

        /**
         * Draws the laid-out page on bg, saves it to MediaStore Images as a PNG and shares it.
         */
        @JvmStatic
        fun renderToPngCapture(
            done: Ref.BooleanRef, activity: MainActivity, targetH: Ref.IntRef, trimSrc: Boolean, bg: Int,
            exportW: Int, exportH: Int, bgHex: String, prefix: String, shareTitle: String, v: WebView
        ) {
            if (done.element) {
                return
            }
            done.element = true
            val bitmap = Bitmap.createBitmap(exportW, targetH.element, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Filling with bg first gives transparent parts of the page the export background.
            canvas.drawColor(bg)
            v.draw(canvas)
            val values = ContentValues()
            // The millisecond timestamp keeps names of repeated shares apart.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "${prefix}_${System.currentTimeMillis()}.png")
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // The !! calls throw if the insert or the stream open returns null.
            val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            // PNG is lossless, so the quality value of 100 has no effect.
            activity.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(Intent.createChooser(send, shareTitle))
            (v.parent as ViewGroup).removeView(v)
            // The render view is removed and destroyed only after the share starts; any trigger
            // arriving later returns early on done.
            v.destroy()
        }
    }
}
