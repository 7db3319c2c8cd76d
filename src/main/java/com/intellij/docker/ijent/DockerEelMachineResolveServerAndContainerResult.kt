package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.remoteServer.configuration.RemoteServer

internal suspend fun DockerEelMachine.resolveServerAndContainerResult(
  dockerServers: List<RemoteServer<DockerCloudConfiguration>>,
): Pair<RemoteServer<DockerCloudConfiguration>, DockerAgentContainer>? {
  val resolvedServer = cachedServer

  // A cached server missing from dockerServers is ignored and the full search below runs instead.
  if (resolvedServer != null && resolvedServer in dockerServers) {
    container?.let { return Pair(resolvedServer, it) }

    // The cached server is still available but has no cached container: resolve it and cache the result
    val updatedContainer = resolveContainer(resolvedServer)
    // On null, the cached container stays unset and every server is searched, including this one.
    if (updatedContainer != null) {
      this.container = updatedContainer
      return Pair(resolvedServer, updatedContainer)
    }
  }

  // Fall back to searching every known server for the container
  return findContainerInAnyServer(dockerServers.toSet(), ::resolveContainer)
}
