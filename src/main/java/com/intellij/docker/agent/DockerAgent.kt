/*
 * Talks to one engine, reached by its API URL: every call opens a new DockerEngine connection, and
 * listed containers keep the agent that listed them, so later calls on them go to the same engine.
 * Only obtainContainers wraps failures in a Result; the other calls let exceptions propagate to
 * the caller.
 */
package com.intellij.docker.agent

import com.intellij.docker.agent.util.ShortId
import com.intellij.docker.agent.util.safeCatching
import dockerengine.DockerEngine

/**
 * The client of one Docker Engine, reached by its API URL.
 */
class DockerAgent(val apiUrl: String) {
  fun obtainContainers(): Result<List<DockerAgentContainer>> = safeCatching {
    // The running flag is taken at listing time and does not follow the container afterwards.
    DockerEngine.connect(apiUrl).listContainers().map { DockerAgentContainer(this, it.id, it.labels, it.isRunning) }
  }

  fun stopContainer(containerId: String) = DockerEngine.connect(apiUrl).stopContainer(containerId)

  fun listFiles(containerId: String, path: String): List<DockerEngine.FileEntry> = DockerEngine.connect(apiUrl).listFiles(containerId, path)

  fun readFile(containerId: String, path: String): ByteArray? = DockerEngine.connect(apiUrl).readFile(containerId, path)
}

/**
 * A container as the engine listed it.
 */
class DockerAgentContainer(
  val agent: DockerAgent,
  val containerId: String,
  val containerLabels: Map<String, String>,
  val isRunning: Boolean,
) {
  /**
   * The full id is cut to its first 12 characters, the form used in eel names and paths.
   */
  fun getEelIdentifier(): ShortId = ShortId(containerId)
}
