/*
 * Exposes one application-level coroutine scope, handed to the service by the platform, for Docker
 * work that must go on after the code that started it has returned.
 */
package com.intellij.docker

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The application-wide scope of Docker work that outlives the caller.
 */
@Service(Service.Level.APP)
class DockerMainCoroutineScopeHolder(private val scope: CoroutineScope) : CoroutineScope by scope {
  /**
   * Launches on the service's scope, not on the caller's, so the job ends only with this scope or
   * on its own.
   */
  fun launch(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

  companion object {
    @JvmStatic
    fun getInstance(): DockerMainCoroutineScopeHolder = service()
  }
}
