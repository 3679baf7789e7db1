/*
 * Starts the app under Robolectric through the Host helpers and checks that the main channel
 * answers getDeviceModel successfully with the model string robolectric.
 */
package com.talvodor.talvodor

import com.talvodor.host.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun mainActivityStartsAndAnswersOnTheMainChannel() {
        Host.install()
        Host.launch(null)
        assertEquals(Host.Reply(true, "robolectric"), Host.call("talvodor", "getDeviceModel"))
    }
}
