// Stand-in for the host IDE's platform API (the registered remote servers).
package com.intellij.remoteServer

import com.intellij.remoteServer.configuration.RemoteServer
import java.util.concurrent.CopyOnWriteArrayList

class RemoteServersManager private constructor() {
  /**
   * Kept only in memory; the platform saves servers to settings.
   */
  private val servers = CopyOnWriteArrayList<RemoteServer<*>>()

  fun getServers(): List<RemoteServer<*>> = servers.toList()

  fun addServer(server: RemoteServer<*>) {
    servers += server
  }

  fun removeServer(server: RemoteServer<*>) {
    servers -= server
  }

  companion object {
    private val instance = RemoteServersManager()

    @JvmStatic
    fun getInstance(): RemoteServersManager = instance
  }
}
