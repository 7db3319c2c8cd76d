/*
 * Looks up Docker UI texts by key in one resource bundle and fills in their placeholders with
 * MessageFormat.
 */
package com.intellij.docker.i18n

import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey
import java.text.MessageFormat
import java.util.ResourceBundle

private const val BUNDLE = "messages.DockerBundle"

object DockerBundle {
  /**
   * The bundle is loaded once, when the object is first used.
   */
  private val bundle = ResourceBundle.getBundle(BUNDLE)

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any?): @Nls String =
    MessageFormat.format(bundle.getString(key), *params)
}
