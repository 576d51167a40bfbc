/*
 * Bottom sheet that shows one text message taken from its fragment arguments.
 */
package com.talvatix.streaming

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class LoginAllowanceSheet : BottomSheetDialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.login_allowance_sheet, container, false)
        // Null when there are no arguments or no "message" key, and the text view then shows no
        // text.
        val text = arguments?.getString("message")
        val textView: TextView? = view?.findViewById(R.id.login_allowance_sheet_text)
        textView?.text = text
        return view
    }

    companion object {
        const val TAG = "LoginAllowanceSheet"
    }
}
