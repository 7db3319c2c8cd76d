/*
 * Represents one devcontainer as a Docker eel machine, identified only by its devcontainer
 * identifier. It finds its container by asking the server for that devcontainer id and insists the
 * result really is a devcontainer. It rejects descriptors and setup containers whose identifier
 * differs from its own, and it opens the IJent session through the devcontainer wrapper. Equality
 * and hashing use the identifier alone, so machines for the same devcontainer compare equal
 * whatever server or scope they were built with.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.Devcontainer.Companion.asDevcontainer
import com.intellij.docker.agent.devcontainers.getDevcontainerId
import com.intellij.docker.i18n.DockerBundle
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.provider.EelUnavailableException
import com.intellij.platform.eel.provider.getEelDescriptor
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.platform.ijent.IjentSession
import com.intellij.remoteServer.configuration.RemoteServer
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.NonNls
import java.nio.file.Path

@ApiStatus.Internal
class DockerDevcontainerEelMachine internal constructor(
  override val containerIdentifier: DockerEelPathFormat.ContainerIdentifier.DevcontainerId,
  server: RemoteServer<DockerCloudConfiguration>?,
  scope: CoroutineScope,
) : DockerEelMachine(server, scope) {

  /**
   * The "Devcontainer-" prefix is what DockerEelMachineResolver.resolveEelMachineByInternalName
   * strips to rebuild a DevcontainerId, so the two must stay in step.
   */
  override val internalName: @NonNls String = "Devcontainer-$containerIdentifier"
  override val unavailableException: EelUnavailableException = EelUnavailableException(
    DockerBundle.message("cannot.find.container.with.id.0", containerIdentifier))

  override suspend fun resolveContainer(server: RemoteServer<DockerCloudConfiguration>): DockerAgentContainer? {
    // Yields null when the server has no such devcontainer, but throws IllegalStateException if
    // the container it finds cannot be viewed as a devcontainer.
    return server.getDevcontainerById(containerIdentifier)?.also {
      check(it.asDevcontainer() != null) { "Container ${it.containerId} is not a devcontainer but was expected to be" }
    }
  }

  /**
   * Throws IllegalStateException when the descriptor is another Docker kind or belongs to a
   * different devcontainer id.
   */
  override fun checkDescriptor(descriptor: EelDescriptor) {
    check(descriptor is DockerDevcontainerEelDescriptor &&
          descriptor.containerIdentifier == containerIdentifier) {
      "Wrong descriptor: $descriptor for machine: $this"
    }
  }

  /**
   * Returns false for paths without a devcontainer descriptor, including plain container paths, as
   * well as for other devcontainers.
   */
  fun ownsPath(path: Path): Boolean =
    (path.getEelDescriptor() as? DockerDevcontainerEelDescriptor)?.containerIdentifier == containerIdentifier

  override fun checkContainerForSetup(container: DockerAgentContainer) {
    val devcontainer = checkNotNull(container.asDevcontainer()) { "Container ${container.containerId} is not a devcontainer" }
    // The container's eel identifier is wrapped as a DevcontainerId before comparing; a mismatch
    // throws IllegalArgumentException rather than IllegalStateException.
    require(DockerEelPathFormat.ContainerIdentifier.DevcontainerId(devcontainer.getEelIdentifier()) == containerIdentifier) {
      "Devcontainer ID mismatch: expected ${containerIdentifier}, got ${devcontainer.getDevcontainerId()}"
    }
  }

  override suspend fun createIjentSession(container: DockerAgentContainer, scope: CoroutineScope): IjentSession<IjentPosixApi>? {
    val devcontainer = checkNotNull(container.asDevcontainer()) { "Container ${container.containerId} is not a devcontainer" }
    return devcontainer.createIjentSession(scope)
  }

  /**
   * Server and scope are ignored here, matching hashCode, which also uses only the identifier.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as DockerDevcontainerEelMachine

    return containerIdentifier == other.containerIdentifier
  }

  override fun hashCode(): Int {
    return containerIdentifier.hashCode()
  }
}
