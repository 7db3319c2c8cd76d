// Stand-in for the host IDE's platform API (logging): each entry prints a line.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  fun info(message: String) = println("INFO [$category] $message")

  fun warn(t: Throwable) = println("WARN [$category] $t")

  /**
   * This stub only prints; in the IDE, an error also fails a running unit test.
   */
  fun error(t: Throwable) = println("ERROR [$category] $t")
}

inline fun <reified T : Any> logger(): Logger = Logger(T::class.java.simpleName)
