package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.Devcontainer.Companion.asDevcontainer
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteServer.configuration.RemoteServer
import java.nio.file.Path

/**
 * Opens the project at [path] inside the container: a devcontainer in its own path format, any other container
 * in the standard one.
 */
suspend fun openProject(container: DockerAgentContainer, path: String, server: RemoteServer<DockerCloudConfiguration>) {
  val descriptor = container.asDevcontainer()?.getEelDescriptor(server) ?: container.getEelDescriptor(server)
  ProjectManager.getInstance().openProjectAsync(Path.of(descriptor.rootPathString + path))
}
