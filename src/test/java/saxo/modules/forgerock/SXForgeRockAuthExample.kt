/*
 * Runs the module on the JVM as a React Native app would, and prints what JavaScript would see. A
 * proxied JavaScript module and each call's promise write to one ordered log. walk sets a journey
 * up, starts it and answers every node with next. The example walks a social node, a registration
 * node and an authentication node.
 */
package saxo.modules.forgerock

import android.os.Looper
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.lang.reflect.Proxy
import org.forgerock.android.auth.FRSession
import org.forgerock.android.auth.Node
import org.forgerock.android.auth.callback.IdPCallback
import org.forgerock.android.auth.callback.WebAuthnAuthenticationCallback
import org.forgerock.android.auth.callback.WebAuthnRegistrationCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The React Native app's part: it takes the module from the package, and records each event that
// JavaScript receives and each promise result, in order.
class ReactNativeApp {
    val log = mutableListOf<String>()

    val context = object : ReactApplicationContext(RuntimeEnvironment.getApplication()) {
        // Every JavaScript module becomes a proxy that logs the first two arguments of each call;
        // for the event emitter these are the event name and its parameters.
        override fun <T : JavaScriptModule> getJSModule(c: Class<T>): T =
            c.cast(Proxy.newProxyInstance(c.classLoader, arrayOf(c)) { _, _, args -> this@ReactNativeApp.record(args[0], args[1]) })
    }

    val module = SXForgeRockAuthPackage().createNativeModules(this.context).single() as SXForgeRockAuthModule

    private fun record(name: Any?, value: Any?) {
        val shown = when (value) {
            is ReadableArray -> value.toArrayList()
            is ReadableMap -> value.toHashMap()
            else -> value
        }
        this.log.add("$name $shown")
    }

    // Calls a module method as JavaScript does, with a promise, then lets the main looper run.
    fun call(method: (Promise) -> Unit) {
        // The resolve side logs its one value, and the reject side reads the code and message from
        // the error map that the promise hands it.
        method(PromiseImpl({ this.record("resolve", it[0]) }, {
            val error = it[0] as ReadableMap
            this.record("reject", "${error.getString("code")}: ${error.getString("message")}")
        }))
        // Idling the main looper runs whatever was posted to it, so the log is complete when call
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Sets up the journey "Login" on the server, starts it, and calls next once for each node.
    fun walk(vararg nodes: Node): ReactNativeApp {
        FRSession.journeys["Login"] = nodes.toList()
        this.call { this.module.authenticate("Login", it) }
        // n nodes need n next calls: authenticate resolves the first node, and the last next
        // resolves the token.
        repeat(nodes.size) { this.call { promise -> this.module.next("Pixel 8", promise) } }
        return this
    }
}

@RunWith(RobolectricTestRunner::class)
class SXForgeRockAuthExample {
    @Test
    fun signIn() {
        val app = ReactNativeApp().walk(
            Node(IdPCallback()), Node(WebAuthnRegistrationCallback()), Node(WebAuthnAuthenticationCallback())
        )
        app.log.forEach { println(it) }
    }
}
