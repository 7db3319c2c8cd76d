// Stand-in for the host IDE's platform API (keys, localization annotations and disposal).
package com.intellij.openapi.util

import com.intellij.openapi.Disposable

@Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER)
annotation class NlsSafe

object NlsActions {
  @Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER)
  annotation class ActionText
}

class Key<T>(private val name: String) {
  override fun toString(): String = name
}

/** Disposes a parent's registered children with it, the last registered first. */
object Disposer {
  private val children = HashMap<Disposable, MutableList<Disposable>>()

  @Synchronized
  fun register(parent: Disposable, child: Disposable) {
    // This stub accepts registration on a parent that is already disposed; the IDE throws in that
    // case.
    children.getOrPut(parent) { ArrayList() }.add(child)
  }

  fun dispose(disposable: Disposable) {
    val registered = synchronized(this) { children.remove(disposable) }.orEmpty()
    registered.asReversed().forEach(::dispose)
    disposable.dispose()
  }
}
