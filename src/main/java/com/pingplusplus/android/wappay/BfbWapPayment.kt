/*
 * Runs a bfb_wap payment inside the shared WebView. prepareCharge turns the credential into a
 * query-string payment URL, then loads a bundled local page first. BfbWebViewClient opens the
 * payment URL when that page finishes and watches later URLs for success markers. Those callbacks
 * share firstLoad, paymentActivity.result and paymentDone, and close the payment through
 * paymentActivity.
 */
package com.pingplusplus.android.wappay

import android.app.Activity
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import com.pingplusplus.android.BasePayment
import com.pingplusplus.android.WebViewEx
import org.json.JSONObject

class BfbWapPayment(activity: Activity, charge: JSONObject) : BasePayment(activity, charge) {
    private var resultUrl: String? = null

    override fun prepareCharge(chargeJson: JSONObject) {
        payChannel = "bfb_wap"

        val extra = chargeJson.getJSONObject("extra")
        // With a null fallback, resultUrl stays null when extra lacks result_url, which turns off
        // the prefix check in onPageStarted.
        resultUrl = extra.optString("result_url", null)

        val credential = chargeJson.getJSONObject("credential")
        val bfbCredential = credential.getJSONObject("bfb_wap")
        val url = bfbCredential.optString("url")
        val list = arrayListOf<String>()
        // Every key except url becomes key=value with the value not URL-encoded. For example,
        // {url: U, a: 1, b: 2} gives payUrl U?a=1&b=2, in the order keys() yields.
        for (key in bfbCredential.keys()) {
            if ("url" == key) continue
            val pair = arrayListOf<String>()
            pair.add(key)
            pair.add(bfbCredential.getString(key))
            list.add(TextUtils.join("=", pair))
        }

        // A credential holding only url yields no parameters, so the payment fails with
        // invalid_credential and nothing is loaded.
        if (list.isEmpty()) {
            paymentActivity.sendResult("fail", "invalid_credential")
            return
        }

        val orderInfo = TextUtils.join("&", list)
        payUrl = "$url?$orderInfo"
        loadUrl("file:///android_asset/pingpp_web.html", null)
    }

    override fun setupWebView() {
        webView!!.webViewClient = BfbWebViewClient()
    }

    /**
     * Cleared after the first local-page finish and never set again, so every later finish of that
     * page ends the payment.
     */
    private var firstLoad = true

    inner class BfbWebViewClient : WebViewEx.BaseWebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            // The local page is loaded first; on its first load it opens the payment page,
            // on a later load it ends the payment with the current result.
            if(url=="file:///android_asset/pingpp_web.html" && firstLoad){
                firstLoad = false
                webView!!.loadUrl(payUrl.toString())
            }else if(url=="file:///android_asset/pingpp_web.html" && !firstLoad){
                paymentActivity.finishWith(paymentActivity.result)
            }else if(url!="file:///android_asset/pingpp_web.html"){
                progressBar.visibility = View.GONE
            }
            // A finished URL ending in #PayResult records success without closing the payment.
            if(url.endsWith("#PayResult")) {
                paymentActivity.result = "success"
                paymentDone = true
            }
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            // A started URL with the result_url prefix means success. If isLoading is true the
            // payment finishes at once; otherwise success is only recorded and paymentDone is set.
            resultUrl?.let {
                if (url.startsWith(it)) {
                    if(isLoading) paymentActivity.finishWith("success") else {
                        paymentActivity.result = "success"
                        paymentDone = true
                    }
                }
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // This exact page records success but lets navigation go on, so a later finish uses
            // the stored result.
            if ("https://www.baifubao.com/wap/0/wallet/0/transaction/0" == url) {
                paymentActivity.result = "success"
            } else if ("https://m.baifubao.com/" == url) {
                paymentActivity.finishWith(paymentActivity.result)
            } else if (url.contains("http://wappass.baidu.com/passport/reg?")
                || url.contains("http://wappass.baidu.com/passport/getpass?")
                || url.contains("http://wappass.baidu.com/passport/agreement?")) {
                // 如果是重新注册、忘记密码等跳转，则在本 WebView 中 load
                loadUrl(url)
                // Returning true keeps the WebView from also handling the URL that loadUrl has
                // already started.
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }
    }
}
