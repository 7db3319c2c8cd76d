/*
 * Ties one listed container to a project and a server so the Services view and container actions
 * can read its state and its eel descriptor.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.ijent.DockerEelDescriptor
import com.intellij.docker.ijent.getDevcontainerOrContainerEelDescriptor
import com.intellij.openapi.project.Project
import com.intellij.remoteServer.configuration.RemoteServer

/**
 * A container of a Docker server as the Services view shows it in a project.
 */
class DockerApplicationRuntime(
  val project: Project,
  val server: RemoteServer<DockerCloudConfiguration>,
  val agentContainer: DockerAgentContainer,
) {
  /**
   * Built once, at construction, from the server's configuration object.
   */
  val context: Context = Context(server.configuration)

  /**
   * Reflects the container as it was when listed. It changes only with a new agentContainer.
   */
  val isRunning: Boolean
    get() = agentContainer.isRunning

  class Context(val serverConfiguration: DockerCloudConfiguration)
}

/**
 * Uses the devcontainer path format when the container carries the devcontainer label.
 */
fun DockerApplicationRuntime.getEelDescriptor(): DockerEelDescriptor = agentContainer.getDevcontainerOrContainerEelDescriptor(server)
