/*
 * Runs a jdpay_wap payment in the shared WebView. prepareCharge URL-encodes the credential fields
 * into a body that it loads against the channel URL. JdPayWebViewClient then watches navigation
 * for the success and fail URLs taken from extra. A success match ends the payment with success,
 * and a fail match ends it with fail. When caught in shouldOverrideUrlLoading, either match also
 * destroys and drops the WebView.
 */
package com.pingplusplus.android.wappay

import android.app.Activity
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import com.pingplusplus.android.BasePayment
import com.pingplusplus.android.PingppLog
import com.pingplusplus.android.WebViewEx
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class JdPayWapPayment(activity: Activity, charge: JSONObject) : BasePayment(activity, charge) {
    private var successUrl: String? = null
    private var failUrl: String? = null
    /**
     * Prefix of the channel's result page; navigating to it clears resultPending.
     */
    private val returnUrlPrefix = "https://h5pay.jd.com/jdpay/payResult?"

    override fun prepareCharge(chargeJson: JSONObject) {
        payChannel = "jdpay_wap"

        val extra = chargeJson.optJSONObject("extra")
        // successUrl is matched as a prefix and stays null when absent, which skips both success
        // checks. failUrl is compared for exact equality only.
        successUrl = extra.optString("success_url", null)
        failUrl = extra.optString("fail_url")

        val credential = chargeJson.getJSONObject("credential")
        val jdPayCredential = credential.getJSONObject("jdpay_wap")
        PingppLog.d("PaymentActivity start jdpay_wap")

        // Default endpoint, replaced when the credential has a channelUrl key; that key is never
        // sent as a parameter.
        var channelUrl = "https://m.jdpay.com/wepay/web/pay"
        val list = arrayListOf<String>()
        jdPayCredential.keys().forEach {
            if ("channelUrl" == it) {
                channelUrl = jdPayCredential.getString(it)
            } else {
                val pair = arrayListOf<String>()
                pair.add(it)
                try {
                    // Values are URL-encoded as UTF-8, so {a: "x y"} gives a=x+y.
                    pair.add(URLEncoder.encode(jdPayCredential.getString(it), "UTF-8"))
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                list.add(TextUtils.join("=", pair))
            }
        }

        // With no parameters besides channelUrl, the payment fails with invalid_credential and
        // nothing is loaded.
        if (list.isEmpty()) {
            paymentActivity.sendResult("fail", "invalid_credential")
            return
        }

        val orderInfo = TextUtils.join("&", list)
        // The joined parameters go as UTF-8 bytes in loadUrl's second argument, not in the URL.
        loadUrl(channelUrl, orderInfo.toByteArray())
    }

    override fun setupWebView() {
        webView!!.webViewClient = JdPayWebViewClient()
    }

    inner class JdPayWebViewClient : WebViewEx.BaseWebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            progressBar.visibility = View.GONE
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            successUrl?.let {
                if (url.startsWith(it)) {
                    if (isLoading) paymentActivity.finishWith("success") else {
                        paymentActivity.result = "success"
                        paymentDone = true
                    }
                }
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            when {
                // The WebView is destroyed before it is set to null, because webView!! would throw
                // afterwards. Returning true stops this navigation.
                successUrl?.let { url.startsWith(it) } == true -> {
                    paymentActivity.finishWith("success")
                    webView!!.destroy()
                    webView = null
                    PingppLog.d("jdPay success")
                    return true
                }
                url == failUrl -> {
                    paymentActivity.finishWith("fail")
                    webView!!.destroy()
                    webView = null
                    PingppLog.d("jdPay fail")
                    return true
                }
                "https://www.jdpay.com/" == url -> {
                    // The channel home page is loaded in this WebView through loadUrl, and the
                    // method still falls through to super.
                    loadUrl(url)
                }
                url.startsWith(returnUrlPrefix) -> {
                    // Reaching the result page clears resultPending but lets navigation continue.
                    resultPending = false
                }
            }
            return super.shouldOverrideUrlLoading(view, url)
        }
    }
}
