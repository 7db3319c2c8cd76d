// Stand-in for the host IDE's platform API (keys and localization annotations).
package com.intellij.openapi.util

@Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER)
annotation class NlsSafe

object NlsActions {
  @Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER)
  annotation class ActionText
}

class Key<T>(private val name: String) {
  override fun toString(): String = name
}
