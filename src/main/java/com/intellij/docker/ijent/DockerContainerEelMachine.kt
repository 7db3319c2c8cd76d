/*
 * Binds a DockerEelMachine to one container picked by its ID, passing the server and scope to the
 * base class. This subclass supplies the parts tied to that ID: finding the container on the
 * server, rejecting descriptors and containers for any other ID, and opening an IJent session,
 * which it hands to the container itself. Machines compare and hash by container identifier only.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ijent.DockerEelPathFormat.ContainerIdentifier
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.provider.EelUnavailableException
import com.intellij.platform.eel.provider.getEelDescriptor
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.platform.ijent.IjentSession
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path

/**
 * A single-container machine.
 */
// todo how to ensure that there is only one instance per containerId?
@ApiStatus.Internal
class DockerContainerEelMachine internal constructor(
  override val containerIdentifier: ContainerIdentifier.Id,
  server: RemoteServer<DockerCloudConfiguration>?,
  scope: CoroutineScope
) : DockerEelMachine(server, scope) {
  /**
   * The message carries the container ID so the failure names the container that could not be
   * found.
   */
  override val unavailableException = EelUnavailableException(DockerBundle.message("cannot.find.container.with.id.0", containerIdentifier))

  override val internalName: String = "Docker-$containerIdentifier"

  override fun checkDescriptor(descriptor: EelDescriptor) {
    // Throws IllegalStateException for a descriptor of another type or one naming a different
    // container.
    check(descriptor is DockerContainerEelDescriptor && descriptor.containerIdentifier == containerIdentifier) {
      "Wrong descriptor: $descriptor for machine: $this"
    }
  }

  override suspend fun resolveContainer(server: RemoteServer<DockerCloudConfiguration>): DockerAgentContainer? {
    return getContainerById(server, containerIdentifier)
  }

  /**
   * Returns true if the [path] belongs to the same container as this machine.
   */
  fun ownsPath(path: Path): Boolean {
    // Paths with any other kind of descriptor, including devcontainer ones, are reported as not
    // owned.
    val descriptor = path.getEelDescriptor() as? DockerContainerEelDescriptor ?: return false
    return descriptor.containerIdentifier == containerIdentifier
  }

  override fun checkContainerForSetup(container: DockerAgentContainer) {
    // Throws IllegalArgumentException when the eel identifiers differ; the message shows the
    // container's raw containerId.
    require(container.eelIdentifier == containerIdentifier) {
      "Container ID mismatch: expected $containerIdentifier, got ${container.containerId}"
    }
  }

  override suspend fun createIjentSession(container: DockerAgentContainer, scope: CoroutineScope): IjentSession<IjentPosixApi> =
    container.createIjentSession(scope)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false

    other as DockerContainerEelMachine
    // Server and scope take no part, so two machines for the same ID on different servers are
    // equal.
    return containerIdentifier == other.containerIdentifier
  }

  override fun hashCode(): Int = containerIdentifier.hashCode()
}
