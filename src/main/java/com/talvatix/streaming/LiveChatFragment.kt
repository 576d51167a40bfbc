/*
 * Shows a full-screen dialog that hosts a web chat widget with the viewer's name and email filled
 * in. It reads viewer details from a view model shared with the parent fragment, wires a back
 * button to pop the navigation back stack, and hands the name and email to LiveChatWebViewClient,
 * which passes them to the page once it loads.
 */
package com.talvatix.streaming

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController

class LiveChatFragment : DialogFragment() {

    /**
     * Scoped to the parent fragment so both share one view model instance; requireParentFragment
     * throws if this fragment has no parent.
     */
    private val viewModel: TALVATIXViewModel by viewModels(ownerProducer = { requireParentFragment() })
    private var viewerDetails: ViewerDetails? = null
    private var backButton: View? = null
    private var webView: WebView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_live_chat, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Details are set only when the response is Success, and the name and email reads below
        // rely on that.
        viewerDetails = (viewModel.viewerDetails.value as? NetworkResponse.Success)?.data

        backButton = view.findViewById(R.id.live_chat_back_button)
        // setup back button on click listener
        backButton!!.setOnClickListener {
            findNavController().popBackStack()
        }
        webView = view.findViewById(R.id.live_chat_web_view)
        webView!!.webViewClient =
            LiveChatWebViewClient(
                viewerDetails!!.fullName,
                viewerDetails!!.emailAddress
            )
        // Needed for the name and email script in LiveChatWebViewClient to run.
        webView!!.settings.javaScriptEnabled = true
        webView!!.loadUrl("https://v2.zopim.com/widget/livechat.html?key=YOUR_ZOPIM_KEY")
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setWindowAnimations(R.style.DialogFade)
    }
}
