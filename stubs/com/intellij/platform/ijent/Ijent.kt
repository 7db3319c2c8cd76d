// Stand-in for the host IDE's platform API (ijent, the platform's agent inside a container); the agent is not
// rebuilt: a session hands out an API for the descriptor it is asked for, whose tunnels name that descriptor.
package com.intellij.platform.ijent

import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelTunnelsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

interface IjentApi : EelApi

interface IjentPosixApi : IjentApi

class IjentSession<T : IjentApi> private constructor(private val createInstance: (EelDescriptor) -> T) {
  fun getIjentInstance(descriptor: EelDescriptor): T = createInstance(descriptor)

  companion object {
    /** Starts the agent in the container; it lives as long as the scope. */
    fun startPosix(scope: CoroutineScope, containerId: String): IjentSession<IjentPosixApi> {
      // No agent process is started in the container; only messages are printed.
      println("ijent started in container $containerId")
      scope.coroutineContext.job.invokeOnCompletion { println("ijent stopped in container $containerId") }
      return IjentSession { descriptor ->
        object : IjentPosixApi {
          override val descriptor: EelDescriptor = descriptor
          override val tunnels: EelTunnelsApi = object : EelTunnelsApi {
            override fun toString(): String = descriptor.name
          }
        }
      }
    }
  }
}
