/*
 * Checks view model rules and NetworkResponse.combine directly instead of through views: how two
 * responses merge, when streaming may start and end, and how a refused camera session is sent
 * again. The later tests sign in against the StandIn server so the host's view model holds real
 * viewer details.
 */
package com.talvatix.streaming

import com.talvatix.StandIn
import com.talvatix.host
import com.talvatix.passTime
import com.talvatix.signedIn
import com.talvatix.viewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamingRulesTest {
    @get:Rule
    val standIn = StandIn()

    @Test
    fun combineGivesLoadingUntilBothAreThereAndTheHigherErrorFirst() {
        // combine gives Loading while either side is null or Loading, even against an Error.
        // Between two errors the higher code wins in either order, an error beats a success, and
        // two successes pair their data.
        val success = NetworkResponse.Success(1)
        val absent: NetworkResponse<Int>? = null
        assertEquals(NetworkResponse.Loading, success.combine<String>(null))
        assertEquals(NetworkResponse.Loading, absent.combine(success))
        assertEquals(NetworkResponse.Loading, NetworkResponse.Loading.combine(NetworkResponse.Error(500)))
        assertEquals(NetworkResponse.Error(500), NetworkResponse.Error(404).combine(NetworkResponse.Error(500)))
        assertEquals(NetworkResponse.Error(500), NetworkResponse.Error(500).combine(NetworkResponse.Error(404)))
        assertEquals(NetworkResponse.Error(401), success.combine(NetworkResponse.Error(401)))
        assertEquals(NetworkResponse.Error(401), NetworkResponse.Error(401).combine(success))
        assertEquals(NetworkResponse.Success(1 to "a"), success.combine(NetworkResponse.Success("a")))
    }

    @Test
    fun streamingStartsOnlyWithViewerDetailsAndFinishesWhenTheSessionRunsOut() {
        // A fresh view model with no viewer details refuses to start.
        assertFalse(TALVATIXViewModel().startStreaming())

        val viewModel = signedIn("parent", "sunshine").host().viewModel()
        assertTrue(viewModel.startStreaming())
        assertEquals(StreamingState.ONGOING, viewModel.streamingState.value)
        assertEquals(60_000L, viewModel.cameraSessionMsRemaining.value)
        assertTrue(viewModel.startStreaming())

        // Once the one-minute session runs out, both starting again and selecting a camera are
        // refused.
        passTime(Duration.ofMinutes(2)) { viewModel.streamingState.value == StreamingState.FINISHED }
        assertFalse(viewModel.startStreaming())
        assertFalse(viewModel.selectCamera(Camera(1, "Infant Room", listOf(), "", "", "", null, true, true, false, true, false)))
    }

    @Test
    fun aCameraSessionIsSentAgainEvery15SecondsUntilItIsCounted() {
        val viewModel = signedIn("parent", "sunshine").host().viewModel()
        val sent = { standIn.requests.count { it.startsWith("POST /api/Mobile/camera-sessions") } }
        // parent may view three sessions a day; the fourth is refused and tried again.
        repeat(4) { viewModel.sendDeferredCameraSessionRequest() }
        // The first window must see all four posts; each later 16-second window must add exactly
        // one repost of the refused session, which fits a 15-second retry.
        passTime(Duration.ofSeconds(16)) { sent() == 4 }
        passTime(Duration.ofSeconds(16)) { sent() == 5 }
        passTime(Duration.ofSeconds(16)) { sent() == 6 }
    }
}
