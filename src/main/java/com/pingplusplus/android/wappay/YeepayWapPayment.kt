/*
 * Runs a yeepay_wap payment. prepareCharge builds a request URL from the credential's merchant
 * account, encrypted key and data, and picks a live or test host by mode. YeepayWebViewClient
 * watches navigation for signs of success and records them in paymentActivity.result, setting
 * paymentDone for some of them. Only a started result_url page finishes the payment at once.
 */
package com.pingplusplus.android.wappay

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import com.pingplusplus.android.BasePayment
import com.pingplusplus.android.PingppLog
import com.pingplusplus.android.WebViewEx
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class YeepayWapPayment(activity: Activity, charge: JSONObject) : BasePayment(activity, charge) {
    private var resultUrl: String? = null

    override fun prepareCharge(chargeJson: JSONObject) {
        payChannel = "yeepay_wap"

        // getString makes result_url required: a charge without it throws JSONException before
        // anything loads.
        resultUrl = chargeJson.getJSONObject("extra").getString("result_url")

        val credential = chargeJson.getJSONObject("credential")
        val yeepayCredential = credential.getJSONObject("yeepay_wap")
        PingppLog.d("PaymentActivity start yeepay_wap")

        // The merchant account goes into the URL as it is, while encryptkey and data are
        // URL-encoded as UTF-8.
        val merchantaccount = yeepayCredential.getString("merchantaccount")
        var encryptkey: String? = null
        var data: String?
        try {
            encryptkey = URLEncoder.encode(yeepayCredential.getString("encryptkey"), "UTF-8")
            data = URLEncoder.encode(yeepayCredential.getString("data"), "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            data = null
        }

        // Only a mode exactly equal to live picks the production host; any other value uses the
        // test host.
        val pattern = if ("live" == yeepayCredential.getString("mode"))
            "https://ok.yeepay.com/paymobile/api/pay/request?" +
                    "merchantaccount=%s&encryptkey=%s&data=%s"
        else
            "http://mobiletest.yeepay.com/paymobile/api/pay/request?" +
                    "merchantaccount=%s&encryptkey=%s&data=%s"
        // For example, merchant M, key k= and data d give
        // ...request?merchantaccount=M&encryptkey=k%3D&data=d.
        val orderInfo = String.format(pattern, merchantaccount, encryptkey, data)
        loadUrl(orderInfo,null)
    }

    override fun setupWebView() {
        webView!!.webViewClient = YeepayWebViewClient()
    }

    inner class YeepayWebViewClient : WebViewEx.BaseWebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            progressBar.visibility = View.GONE
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // A started URL with the result_url prefix means success. It finishes at once while
            // isLoading is true; otherwise it sets paymentDone and records the result.
            resultUrl?.let {
                if (url.startsWith(it)) {
                    if(isLoading) paymentActivity.finishWith("success") else {
                        paymentDone = true
                        paymentActivity.result = "success"
                    }
                }
            }

        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // The cashier result query sets both success and paymentDone, while the success query
            // pages below record only the result. Neither returns true, so navigation always
            // continues.
            if (url.startsWith("http://shouyin.yeepay.com/nc-cashier-wap/wap/query/result")) {
                paymentActivity.result = "success"
                paymentDone = true
            }
            if (url.contains("https://ok.yeepay.com/paymobile/query/pay/success?")
                    || url.contains("http://mobiletest.yeepay.com/paymobile/query/pay/success?")) {
                paymentActivity.result = "success"
            }
            return super.shouldOverrideUrlLoading(view, url)
        }
    }
}
