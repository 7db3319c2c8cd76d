// Stand-in for the host IDE's platform API (the eel layer); the host itself is not rebuilt here.
package com.intellij.platform.eel

interface EelDescriptor {
  val name: String
  val osFamily: EelOsFamily
}

interface EelDescriptorWithoutNativeFileChooserSupport : EelDescriptor

/** A marker: the descriptor belongs to the paths below a root. */
interface EelPathBoundDescriptor

enum class EelOsFamily { Posix, Windows }

interface EelTunnelsApi {
  class HostAddress(val hostname: String, val port: UShort) {
    class Builder(private val port: UShort) {
      fun build(): HostAddress = HostAddress("localhost", port)
    }
  }
}

interface EelApi {
  val descriptor: EelDescriptor
  val tunnels: EelTunnelsApi
}

interface EelMachine {
  val internalName: String
  suspend fun toEelApi(descriptor: EelDescriptor): EelApi
}

/** A path as the environment of its descriptor sees it. */
class EelPath(private val path: String) {
  override fun toString(): String = path
}
