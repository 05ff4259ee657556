/*
 * Holds the shared state of one channel's payment: a JavaScript web view, a progress bar and the
 * flags PaymentActivity reads when back is pressed. start runs the subclass hooks in a fixed
 * order, and loadUrl chooses between a plain load and a POST.
 */
package com.pingplusplus.android

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import org.json.JSONObject

/** One channel's payment, shown by PaymentActivity: a web view under a progress bar. */
abstract class BasePayment(activity: Activity, private val chargeJson: JSONObject) {
    /**
     * The activity must be a PaymentActivity, or construction throws a ClassCastException.
     */
    val paymentActivity = activity as PaymentActivity
    var webView: WebViewEx? = WebViewEx(activity)
    val progressBar = ProgressBar(activity)
    var payChannel: String? = null
    var payUrl: String? = null
    var paymentDone = false
    /**
     * The back key steps back in the web view only while paymentDone is false and this is true.
     */
    var resultPending = true

    /** The first payment page is still loading: the progress bar shows until a client hides it. */
    val isLoading: Boolean
        get() = progressBar.visibility == View.VISIBLE

    fun loadUrl(url: String, postData: ByteArray?) {
        if (postData == null) webView?.loadUrl(url) else webView?.postUrl(url, postData)
    }

    fun loadUrl(url: String) = loadUrl(url, null)

    abstract fun prepareCharge(chargeJson: JSONObject)

    abstract fun setupWebView()

    /** Called by PaymentActivity once the subclass is constructed. */
    fun start() {
        // Runs before prepareCharge, so whatever the subclass sets on the web view is in place
        // before the charge is acted on.
        setupWebView()
        prepareCharge(chargeJson)
    }
}
