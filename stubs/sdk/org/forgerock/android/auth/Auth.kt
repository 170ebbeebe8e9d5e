// Stand-in for the ForgeRock Android SDK's journey API and its sign-in server: the journeys that a run
// puts in FRSession.journeys stand for the server's configuration.
package org.forgerock.android.auth

import android.content.Context
import android.util.Log
import java.util.UUID
import org.forgerock.android.auth.callback.Callback

interface FRListener<T> {
    fun onSuccess(result: T?)
    fun onException(e: Exception)
}

interface NodeListener<T> : FRListener<T> {
    fun onCallbackReceived(node: Node)
}

object Logger {
    fun debug(tag: String, message: String) = Log.d(tag, message)
    fun warn(tag: String, message: String) = Log.w(tag, message)
    fun warn(tag: String, throwable: Throwable, message: String) = Log.w(tag, message, throwable)
}

class Node(vararg val callbacks: Callback) {
    internal var journey = listOf<Node>()

    fun <T : Callback> getCallback(type: Class<T>): T? = this.callbacks.filterIsInstance(type).firstOrNull()

    fun next(context: Context, listener: NodeListener<FRSession>) {
        // Goes to the following node in the stored list and ignores the context and the callback
        // values, where the SDK sends them to the server.
        val following = this.journey.getOrNull(this.journey.indexOf(this) + 1)
        if (following == null) listener.onSuccess(FRSession(UUID.randomUUID().toString()))
        else listener.onCallbackReceived(following)
    }
}

class FRSession(val sessionToken: String) {
    companion object {
        val journeys = mutableMapOf<String, List<Node>>()

        fun authenticate(context: Context, journey: String, listener: NodeListener<FRSession>) {
            val nodes = this.journeys[journey] ?: return listener.onException(Exception("No journey named $journey"))
            nodes.forEach { it.journey = nodes }
            listener.onCallbackReceived(nodes.first())
        }
    }
}
