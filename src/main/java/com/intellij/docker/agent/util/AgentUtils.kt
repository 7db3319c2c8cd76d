/*
 * Small helpers over agent containers: a shortened id, a Result wrapper that lets coroutine
 * cancellation through, and reading of the Docker Compose labels.
 */
package com.intellij.docker.agent.util

import com.intellij.docker.agent.DockerAgentContainer
import kotlin.coroutines.cancellation.CancellationException

/** The short form of a container id: its first 12 characters. */
class ShortId(containerId: String) {
  /**
   * For example, "abcdef1234567890" becomes "abcdef123456". An id of 12 characters or fewer stays
   * whole.
   */
  private val value = containerId.take(12)

  override fun toString(): String = value
}

/** Like runCatching, but a cancellation is rethrown. */
inline fun <T> safeCatching(block: () -> T): Result<T> =
  try {
    Result.success(block())
  }
  catch (e: CancellationException) {
    // Rethrowing keeps a coroutine's cancellation propagating, so it never turns into a failed
    // Result.
    throw e
  }
  catch (e: Throwable) {
    // Every other Throwable, Errors included, becomes a failure.
    Result.failure(e)
  }

class ComposeData(val project: String, val service: String)

/** The compose project and service of a container started by Docker Compose, else null. */
fun DockerAgentContainer.getComposeData(): ComposeData? {
  val project = containerLabels["com.docker.compose.project"] ?: return null
  /**
   * Both labels are required, so a container with only the project label gives null.
   */
  val service = containerLabels["com.docker.compose.service"] ?: return null
  return ComposeData(project, service)
}
