/*
 * Navigation host that reads the platform base URL, token and first-login flag from its arguments
 * into a TALVATIXViewModel scoped to itself. It then loads the navigation graph and starts the
 * viewer data fetch. It also passes any EXIT_EVENT result raised by a child fragment up to its own
 * parent under the same key.
 */
package com.talvatix.streaming

import android.os.Bundle
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.NavHostFragment

class TALVATIXFragment : NavHostFragment() {

    private val viewModel: TALVATIXViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The token and base URL must be in the ViewModel before fetchViewerData below, which
        // throws if either is missing. Without arguments, onCreate fails there. A missing
        // first-login flag reads as false.
        arguments?.run {
            getString(PLATFORM_TOKEN)?.let { viewModel.setPlatformToken(it) }
            getString(PLATFORM_BASE_URL)?.let { viewModel.setBaseUrl(it) }
            viewModel.setFirstTimeLogin(getBoolean(FIRST_TIME_LOGIN))
        }

        // Forward the exit event from the child navigation stack to this fragment's parent
        childFragmentManager.setFragmentResultListener(
            EXIT_EVENT,
            this
        ) { requestKey, bundle ->
            setFragmentResult(requestKey, bundle)
        }

        navController.run {
            graph = navInflater.inflate(R.navigation.nav_graph)
            viewModel.fetchViewerData()
        }
    }

    companion object {

        /**
         * Build the fragment through this factory so that onCreate finds all three arguments it
         * reads.
         */
        fun newInstance(
            platformBaseUrl: String,
            platformToken: String,
            firstTimeLogin: Boolean = false
        ): TALVATIXFragment {
            val fragment = TALVATIXFragment()
            val arguments = Bundle().apply {
                putString(PLATFORM_BASE_URL, platformBaseUrl)
                putString(PLATFORM_TOKEN, platformToken)
                putBoolean(FIRST_TIME_LOGIN, firstTimeLogin)
            }
            fragment.arguments = arguments
            return fragment
        }

        const val EXIT_EVENT = "exit_event"

        const val MIGRATION_ONGOING = "migration_ongoing"

        const val BAD_AUTH_TOKEN = "bad_auth_token"

        const val PLATFORM_BASE_URL = "platform_base_url"

        const val PLATFORM_TOKEN = "platform_token"

        const val FIRST_TIME_LOGIN = "first_time_login"

        const val USER_MANUALLY_LOGGED_OUT = "user_manually_logged_out"

    }
}
