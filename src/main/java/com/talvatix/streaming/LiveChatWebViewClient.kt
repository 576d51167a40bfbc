/*
 * After each finished page load, runs a script that waits for the chat widget and then gives it
 * the viewer's name and email.
 */
package com.talvatix.streaming

import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

class LiveChatWebViewClient(
    private val fullName: String,
    private val emailAddress: String
) :
    WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // values are passed as escaped JS string literals
        val script = "\$zopim(function() {{\n" +
                "\$zopim.livechat.setName(" + JSONObject.quote(fullName) + ");\n" +
                "\$zopim.livechat.setEmail(" + JSONObject.quote(emailAddress) + ");\n" +
                "}});"
        view?.evaluateJavascript(
            script
        ) { }
    }
}
