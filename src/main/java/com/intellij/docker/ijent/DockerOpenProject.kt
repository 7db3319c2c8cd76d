/*
 * Opens a directory inside a container as a project by prefixing the container's eel root to the
 * path. Containers that carry the devcontainer label get the devcontainer path format; all others
 * get the standard one.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.Devcontainer.Companion.asDevcontainer
import com.intellij.openapi.project.ProjectManager
import com.intellij.remoteServer.configuration.RemoteServer
import java.nio.file.Path

/**
 * The container's descriptor: a devcontainer in its own path format, any other container in the standard one.
 */
fun DockerAgentContainer.getDevcontainerOrContainerEelDescriptor(server: RemoteServer<DockerCloudConfiguration>): DockerEelDescriptor =
  asDevcontainer()?.getEelDescriptor(server) ?: getEelDescriptor(server)

/**
 * Opens the project at [path] inside the container, under its descriptor's root.
 */
suspend fun openProject(container: DockerAgentContainer, path: String, server: RemoteServer<DockerCloudConfiguration>) {
  // asDevcontainer gives null for a container without the label, so such a container falls back to
  // the standard descriptor.
  val descriptor = container.getDevcontainerOrContainerEelDescriptor(server)
  // The two strings are simply joined, so path must start with '/'. A root R and "/workspace" give
  // R/workspace.
  ProjectManager.getInstance().openProjectAsync(Path.of(descriptor.rootPathString + path))
}
