// Stand-in for the host IDE's platform API (extension points, filled by the plug-in loader).
package com.intellij.openapi.extensions

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = registered[name].orEmpty() as List<T>

  companion object {
    private val registered = ConcurrentHashMap<String, MutableList<Any>>()

    fun register(name: String, extension: Any) {
      registered.computeIfAbsent(name) { CopyOnWriteArrayList() } += extension
    }
  }
}
