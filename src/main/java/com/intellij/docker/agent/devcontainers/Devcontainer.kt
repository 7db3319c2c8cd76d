/*
 * Picks out devcontainers among listed containers by a label and reads their host configuration
 * from inside the container. The private constructor leaves asDevcontainer as the only way to
 * build one, so every Devcontainer carries the label. stopAfterShutdown uses the compose labels to
 * stop a whole compose project on the same engine.
 */
package com.intellij.docker.agent.devcontainers

import com.google.gson.Gson
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.util.ShortId
import com.intellij.docker.agent.util.getComposeData

/**
 * A container created for a devcontainer: it carries the label devcontainer.local_folder.
 */
class Devcontainer private constructor(val container: DockerAgentContainer) {
  /**
   * This is the agent that listed the container, so file reads and stops go to that container's
   * engine.
   */
  val agent: DockerAgent
    get() = container.agent

  fun getEelIdentifier(): ShortId = container.getEelIdentifier()

  /** Null when the container has no host configuration; a malformed one throws. */
  fun hostConfig(): HostConfig? {
    // The file is read through the agent on every call, and nothing is cached.
    val bytes = agent.readFile(container.containerId, HOST_CONFIG_PATH) ?: return null
    // The bytes are decoded as UTF-8. For example, {"forwardPorts": {"8080": {}}} gives a map with
    // the key "8080".
    return Gson().fromJson(bytes.decodeToString(), HostConfig::class.java)
  }

  /** Keys of forwardPorts are "port" or "service:port". */
  class HostConfig(val forwardPorts: Map<String, Any?>?)

  companion object {
    private const val LOCAL_FOLDER_LABEL = "devcontainer.local_folder"
    private const val HOST_CONFIG_PATH = "/.jbdevcontainer/config/JetBrains/host-config.json"

    /**
     * Null input, or a container without the label, gives null. The label's value is never
     * checked, only its presence.
     */
    fun asDevcontainer(container: DockerAgentContainer?): Devcontainer? =
      container?.takeIf { LOCAL_FOLDER_LABEL in it.containerLabels }?.let(::Devcontainer)

    /**
     * Both functions take one container on the JVM, so the extension needs its own JVM name.
     */
    @JvmName("asDevcontainerOf")
    fun DockerAgentContainer.asDevcontainer(): Devcontainer? = asDevcontainer(this)
  }
}

fun DockerAgentContainer.isDevcontainer(): Boolean = Devcontainer.asDevcontainer(this) != null

fun Devcontainer.getDevcontainerId(): String = container.containerId

/** Stops the container and, when it belongs to a compose project, every container of that project on its engine. */
fun Devcontainer.stopAfterShutdown() {
  val composeProject = container.getComposeData()?.project
  // getOrThrow rethrows a listing failure. The filter also keeps this container, because it
  // carries the same project label.
  val containers = if (composeProject == null) listOf(container)
  else agent.obtainContainers().getOrThrow().filter { it.getComposeData()?.project == composeProject }
  // Containers are stopped one at a time in listing order. A stop that throws leaves the loop, so
  // the later containers are not stopped.
  containers.forEach { agent.stopContainer(it.containerId) }
}
