/*
 * Bottom sheet that shows a single text message passed in through its arguments under the key
 * "message". TAG is the name to show it under.
 */
package com.talvatix.streaming

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SessionWindowSheet : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.session_window_sheet, container, false)

        // Without arguments or without the "message" key this is null, so the text view ends up
        // empty.
        val message = arguments?.getString("message")
        val sessionInfo = view?.findViewById<TextView>(R.id.session_window_sheet_text)
        sessionInfo?.text = message

        return view
    }

    companion object {
        const val TAG = "SessionWindowSheet"
    }
}
