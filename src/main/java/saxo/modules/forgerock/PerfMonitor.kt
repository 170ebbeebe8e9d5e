/*
 * Keeps the moment it was built as a journey's start and pairs it with the current time on
 * request; isFirstWebAuthnCall starts true.
 */
package saxo.modules.forgerock

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray

class PerfMonitor {
    private val startTime = System.currentTimeMillis()
    var isFirstWebAuthnCall = true

    // The journey's start and now, in epoch milliseconds.
    fun getTimeFrame(): WritableArray = Arguments.createArray().apply {
        pushDouble(this@PerfMonitor.startTime.toDouble())
        pushDouble(System.currentTimeMillis().toDouble())
    }
}
