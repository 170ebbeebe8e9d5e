// JVM stand-ins for React Native's JNI-backed WritableNativeMap and WritableNativeArray, test classes only.
package com.facebook.react.bridge

/**
 * Keeps its entries in a Java map, unlike React Native's class, which holds its data in native
 * code.
 */
class WritableNativeMap : JavaOnlyMap()

class WritableNativeArray : JavaOnlyArray()
