/*
 * Defines the descriptor contract for Docker eel environments. Each descriptor is Posix and bound
 * to a root path built from a container identifier plus the Docker API URL. Plain containers and
 * devcontainers get their root paths from different path formats. tryFindDockerServer goes the
 * other way, mapping a descriptor's endpoint back to a configured server.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.ijent.DockerEelPathFormat.ContainerIdentifier
import com.intellij.docker.utils.DockerUtils
import com.intellij.platform.eel.EelDescriptorWithoutNativeFileChooserSupport
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.EelPathBoundDescriptor
import com.intellij.remoteServer.configuration.RemoteServer
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path

@ApiStatus.Internal
sealed interface DockerEelDescriptor : EelDescriptorWithoutNativeFileChooserSupport, EelPathBoundDescriptor {
  val containerIdentifier: DockerEelPathFormat.ContainerIdentifier
  val endpoint: String?
  val rootPathString: String
  /**
   * Rebuilt through Path.of on every access, not cached.
   */
  val rootPath: Path
    get() = Path.of(rootPathString)

  override val osFamily: EelOsFamily
    get() = EelOsFamily.Posix
}

/**
 * Plain containers use the Standard format with an Id identifier; the endpoint is the server's
 * effective API URL.
 */
@ApiStatus.Internal
fun DockerAgentContainer.getEelDescriptor(server: RemoteServer<DockerCloudConfiguration>): DockerContainerEelDescriptor {
  val rootPath = DockerEelPathFormat.Standard().buildRootPath(ContainerIdentifier.Id(this.getEelIdentifier()),
                                                              DockerCloudConfiguration.effectiveApiUrl(server.configuration))
  return DockerContainerEelDescriptor(rootPath)
}

/**
 * Devcontainers use the Devcontainer format with a DevcontainerId, so the same container yields a
 * different descriptor kind than the plain-container builder.
 */
@ApiStatus.Internal
fun Devcontainer.getEelDescriptor(server: RemoteServer<DockerCloudConfiguration>): DockerDevcontainerEelDescriptor {
  val rootPath = DockerEelPathFormat.Devcontainer().buildRootPath(ContainerIdentifier.DevcontainerId(this.getEelIdentifier()),
                                                                  DockerCloudConfiguration.effectiveApiUrl(server.configuration))
  return DockerDevcontainerEelDescriptor(rootPath)
}

/**
 * Returns null when the descriptor has no endpoint or no configured server has that effective API
 * URL; if several match, the first one listed wins.
 */
@ApiStatus.Internal
fun DockerEelDescriptor.tryFindDockerServer(): RemoteServer<DockerCloudConfiguration>? =
  this.endpoint?.let { endpoint ->
    DockerUtils.getDockerServers().firstOrNull { server ->
      DockerCloudConfiguration.effectiveApiUrl(server.configuration) == endpoint
    }
  }
