/*
 * Picks a payment for the charge's channel, lays its web view and progress bar in a frame, starts
 * it, and returns the outcome to the caller. Payments end the screen through finishWith or
 * sendResult; until then result holds the answer the back key will report.
 */
package com.pingplusplus.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import com.pingplusplus.android.wappay.BfbWapPayment
import com.pingplusplus.android.wappay.JdPayWapPayment
import com.pingplusplus.android.wappay.YeepayWapPayment
import org.json.JSONObject

/** The payment screen: started with the charge JSON in the string extra "charge". */
class PaymentActivity : Activity() {
    /**
     * The back key reports this when it ends the screen, and payments may change it.
     */
    var result = "cancel"
    private var payment: BasePayment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra or malformed JSON throws here.
        val charge = JSONObject(intent.getStringExtra("charge")!!)
        val payment = when (charge.optString("channel")) {
            "bfb_wap" -> BfbWapPayment(this, charge)
            "jdpay_wap" -> JdPayWapPayment(this, charge)
            "yeepay_wap" -> YeepayWapPayment(this, charge)
            else -> return sendResult("fail", "invalid_channel")
        }
        this.payment = payment
        val layout = FrameLayout(this)
        layout.addView(payment.webView)
        // Added second, the progress bar draws centred over the web view.
        layout.addView(payment.progressBar, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        setContentView(layout)
        payment.start()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val payment = payment
        val webView = payment?.webView
        if (webView != null && webView.canGoBack() && !payment.paymentDone && payment.resultPending) {
            webView.goBack()
        } else {
            finishWith(result)
        }
    }

    fun finishWith(result: String) = sendResult(result, "")

    fun sendResult(result: String, errorMsg: String) {
        // The code is always RESULT_OK; success, fail or cancel travels in pay_result.
        setResult(RESULT_OK, Intent().putExtra("pay_result", result).putExtra("error_msg", errorMsg))
        finish()
    }
}
