// Stand-in for the host IDE's platform API (remote servers, such as Docker connections).
package com.intellij.remoteServer.configuration

class RemoteServer<C>(val name: String, val configuration: C) {
  override fun toString(): String = name
}
