/*
 * Emits a named event with optional parameters to JavaScript through React Native's device event
 * emitter, where listeners subscribe by that name.
 */
package saxo.modules.forgerock

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class EventEmitter(private val context: ReactApplicationContext) {
    fun sendEvent(name: String, params: WritableMap?) {
        this.context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(name, params)
    }
}
