/*
 * Robolectric tests that start PaymentActivity with a charge JSON, call the payment's
 * WebViewClient callbacks directly in place of real page navigation, and check the result the
 * activity finishes with. A custom shadow records POST bodies, and helper properties reach views
 * by position: the web view is child 0 and the progress bar child 1 of the frame.
 */
package com.pingplusplus.android

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Records what is POSTed, which ShadowWebView does not. */
@Implements(WebView::class)
class PostRecordingWebView : ShadowWebView() {
    /**
     * Null until postUrl runs; after that it holds the target and body as "url <- body".
     */
    var posted: String? = null

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        // The body is turned into text with the default charset, so tests compare readable form
        // fields.
        posted = "$url <- ${String(postData)}"
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebView::class])
class PaymentActivityTest {
    private val localPage = "file:///android_asset/pingpp_web.html"

    /**
     * setup() runs create, start and resume, so the payment has started and may already be
     * finishing when this returns.
     */
    private fun start(charge: String): PaymentActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PaymentActivity::class.java)
        return Robolectric.buildActivity(PaymentActivity::class.java, intent.putExtra("charge", charge)).setup().get()
    }

    /**
     * Only valid once onCreate has set the frame; after an early failure the content view has no
     * child and the cast throws.
     */
    private val PaymentActivity.layout get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    private val PaymentActivity.webView get() = layout.getChildAt(0) as WebView
    private val PaymentActivity.shadowWeb get() = Shadow.extract<PostRecordingWebView>(webView)
    /**
     * The client that the payment installed on its web view during start.
     */
    private val PaymentActivity.client get() = shadowWeb.webViewClient

    /**
     * errorMsg defaults to the empty string that finishWith sends.
     */
    private fun assertResult(activity: PaymentActivity, result: String, errorMsg: String = "") {
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val data = shadowOf(activity).resultIntent
        assertEquals(result, data.getStringExtra("pay_result"))
        assertEquals(errorMsg, data.getStringExtra("error_msg"))
    }

    @Test
    fun unknownChannelFailsAtOnce() {
        // alipay_wap is not one of the three handled channels, so onCreate fails before building
        // any view.
        assertResult(start("""{"channel":"alipay_wap"}"""), "fail", "invalid_channel")
    }

    @Test
    fun bfbWapOpensPayUrlAfterLocalPageAndEndsWhenItLoadsAgain() {
        val activity = start("""{"channel":"bfb_wap","extra":{"result_url":"https://shop/result"},
            "credential":{"bfb_wap":{"url":"https://pay/bfb","a":"1","b":"x"}}}""")
        val view = activity.webView
        assertEquals(localPage, activity.shadowWeb.lastLoadedUrl)
        activity.client.onPageFinished(view, localPage)
        // Credential fields other than url become the query in JSON order: a=1 and b=x give
        // ?a=1&b=x.
        assertEquals("https://pay/bfb?a=1&b=x", activity.shadowWeb.lastLoadedUrl)
        activity.client.onPageFinished(view, "https://pay/bfb?a=1&b=x")
        // Child 1 is the progress bar, which is hidden once the pay page finishes.
        assertEquals(View.GONE, activity.layout.getChildAt(1).visibility)
        // result_url reached after the first page loaded: marked, stays in view
        activity.client.onPageStarted(view, "https://shop/result?order=1", null)
        assertFalse(activity.isFinishing)
        // The next page finish after that mark ends the screen with success.
        activity.client.onPageFinished(view, localPage)
        assertResult(activity, "success")

        // no result address: the pay page starting while loading does not end it
        val open = start("""{"channel":"bfb_wap","extra":{},"credential":{"bfb_wap":{"url":"https://pay/bfb","a":"1"}}}""")
        open.client.onPageFinished(open.webView, localPage)
        open.client.onPageStarted(open.webView, "https://pay/bfb?a=1", null)
        assertFalse(open.isFinishing)
    }

    @Test
    fun jdPayWapPostsEncodedFieldsAndEndsOnSuccessOrFailUrl() {
        val extra = """"extra":{"success_url":"https://shop/ok","fail_url":"https://shop/fail"}"""
        val paid = start("""{"channel":"jdpay_wap",$extra,
            "credential":{"jdpay_wap":{"channelUrl":"https://jd/pay","x":"a b&c","y":"1"}}}""")
        // channelUrl is the POST target and is left out of the body; values are form-encoded, so a
        // space becomes + and & becomes %26.
        assertEquals("https://jd/pay <- x=a+b%26c&y=1", paid.shadowWeb.posted)
        // A URL that begins with success_url is intercepted (true) and ends the screen with
        // success.
        assertTrue(paid.client.shouldOverrideUrlLoading(paid.webView, "https://shop/ok?id=1"))
        assertResult(paid, "success")

        val failed = start("""{"channel":"jdpay_wap",$extra,"credential":{"jdpay_wap":{"x":"1"}}}""")
        // Without channelUrl the payment posts to a built-in endpoint.
        assertEquals("https://m.jdpay.com/wepay/web/pay <- x=1", failed.shadowWeb.posted)
        assertTrue(failed.client.shouldOverrideUrlLoading(failed.webView, "https://shop/fail"))
        assertResult(failed, "fail")

        // no success address: no page counts as success
        val open = start("""{"channel":"jdpay_wap","extra":{},"credential":{"jdpay_wap":{"x":"1"}}}""")
        open.client.onPageStarted(open.webView, "https://m.jdpay.com/wepay/web/pay", null)
        // false lets the web view load the page itself.
        assertFalse(open.client.shouldOverrideUrlLoading(open.webView, "https://m.jdpay.com/next"))
        assertFalse(open.isFinishing)
    }

    @Test
    fun yeepayWapLoadsLiveOrTestHostAndResultUrlWhileLoadingEndsAtOnce() {
        val charge = """{"channel":"yeepay_wap","extra":{"result_url":"https://shop/result"},
            "credential":{"yeepay_wap":{"merchantaccount":"m","encryptkey":"k+1","data":"d=","mode":"%s"}}}"""
        // Expected query: every credential field except mode, form-encoded, so + becomes %2B and =
        // becomes %3D.
        val query = "paymobile/api/pay/request?merchantaccount=m&encryptkey=k%2B1&data=d%3D"
        val live = start(charge.format("live"))
        assertEquals("https://ok.yeepay.com/$query", live.shadowWeb.lastLoadedUrl)
        // Here result_url is reached while the first page is still loading, so it ends at once,
        // unlike the bfb_wap case where the page had already loaded.
        live.client.onPageStarted(live.webView, "https://shop/result?order=1", null)
        assertResult(live, "success")

        val test = start(charge.format("test"))
        assertEquals("http://mobiletest.yeepay.com/$query", test.shadowWeb.lastLoadedUrl)
    }

    @Test
    fun backKeyStepsBackUntilResultPageThenEndsWithCurrentResult() {
        val jd = start("""{"channel":"jdpay_wap","extra":{"success_url":"https://shop/ok"},
            "credential":{"jdpay_wap":{"x":"1"}}}""")
        // With a back history, the first back press steps the web view back instead of finishing.
        jd.shadowWeb.setCanGoBack(true)
        jd.onBackPressed()
        assertEquals(1, jd.shadowWeb.goBackInvocations)
        assertFalse(jd.isFinishing)
        // This result page stops further stepping back, so the next press ends with the default
        // cancel.
        jd.client.shouldOverrideUrlLoading(jd.webView, "https://h5pay.jd.com/jdpay/payResult?x=1")
        jd.onBackPressed()
        assertResult(jd, "cancel")

        // a cashier result page marks the payment done and successful
        val yeepay = start("""{"channel":"yeepay_wap","extra":{"result_url":"https://shop/result"},
            "credential":{"yeepay_wap":{"merchantaccount":"m","encryptkey":"k","data":"d","mode":"live"}}}""")
        yeepay.shadowWeb.setCanGoBack(true)
        yeepay.client.shouldOverrideUrlLoading(yeepay.webView, "http://shouyin.yeepay.com/nc-cashier-wap/wap/query/result?id=1")
        yeepay.onBackPressed()
        assertEquals(0, yeepay.shadowWeb.goBackInvocations)
        assertResult(yeepay, "success")
    }

    @Test
    fun credentialWithNothingToSendFails() {
        // A credential that holds only url leaves nothing to send, so the charge fails as
        // invalid_credential.
        assertResult(start("""{"channel":"bfb_wap","extra":{},"credential":{"bfb_wap":{"url":"https://pay/bfb"}}}"""),
            "fail", "invalid_credential")
        assertResult(start("""{"channel":"jdpay_wap","extra":{},"credential":{"jdpay_wap":{}}}"""),
            "fail", "invalid_credential")
    }
}
