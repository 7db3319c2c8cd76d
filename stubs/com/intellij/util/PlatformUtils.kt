// Stand-in for the host IDE's platform API: which IDE runs, from the system property idea.platform.prefix.
package com.intellij.util

object PlatformUtils {
  private val prefix: String
    get() = System.getProperty("idea.platform.prefix", "idea")

  @JvmStatic
  fun isIntelliJ(): Boolean = prefix == "idea" || prefix == "Idea"

  @JvmStatic
  fun isRustRover(): Boolean = prefix == "RustRover"
}
