/*
 * Describes a devcontainer as an eel environment, built from a path representation whose
 * identifier must be a devcontainer ID, or construction throws ClassCastException.
 */
package com.intellij.docker.ijent

import com.intellij.docker.ijent.DockerEelPathFormat.ContainerIdentifier
import com.intellij.docker.ijent.DockerEelPathFormat.PathRepresentation

class DockerDevcontainerEelDescriptor(path: PathRepresentation) : DockerEelDescriptor {
  override val containerIdentifier: ContainerIdentifier.DevcontainerId = path.containerIdentifier as ContainerIdentifier.DevcontainerId

  override val endpoint: String? = path.endpoint

  override val rootPathString: String = path.stringRoot

  override val name: String = "Devcontainer: ${path.containerIdentifier}"

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Only another devcontainer descriptor with the same root string is equal, matching hashCode.
    if (other == null || javaClass != other.javaClass) return false

    other as DockerDevcontainerEelDescriptor
    return rootPathString == other.rootPathString
  }

  override fun hashCode(): Int = rootPathString.hashCode()
}
