/*
 * Shows one web page full screen in a dialog. newInstance puts the URL and title into the fragment
 * arguments, which survive recreation, and onViewCreated reads them back to set the toolbar title
 * and load the page into the WebView with JavaScript on.
 */
package com.talvatix.viewer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.appbar.MaterialToolbar

/**
 * Full-screen dialog showing one web page under a toolbar that carries its title.
 */
class WebViewFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-screen light theme with no title bar, set in onCreate so the dialog is created with
        // it.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<MaterialToolbar>(R.id.web_view_toolbar).title =
            requireArguments().getString(TITLE)
        view.findViewById<WebView>(R.id.web_view).apply {
            // With a WebViewClient set, links keep loading inside this WebView instead of opening
            // another app.
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
            // The !! throws if the fragment was built without newInstance's URL argument.
            loadUrl(requireArguments().getString(URL)!!)
        }
    }

    companion object {
        private const val URL = "url"
        private const val TITLE = "title"

        fun newInstance(url: String, title: String): WebViewFragment {
            return WebViewFragment().apply { arguments = bundleOf(URL to url, TITLE to title) }
        }
    }
}
