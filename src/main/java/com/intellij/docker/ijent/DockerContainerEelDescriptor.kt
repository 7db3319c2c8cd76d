/*
 * Describes a single Docker container as an eel environment, taking its identifier, endpoint and
 * root path from a parsed path representation; hashCode uses the same root string that equals
 * compares.
 */
package com.intellij.docker.ijent

import com.intellij.docker.ijent.DockerEelPathFormat.ContainerIdentifier
import com.intellij.docker.ijent.DockerEelPathFormat.PathRepresentation
import org.jetbrains.annotations.ApiStatus

/**
 * Eel descriptor of a single Docker container. Descriptors are equal when their root paths are equal.
 */
@ApiStatus.Internal
class DockerContainerEelDescriptor(path: PathRepresentation) : DockerEelDescriptor {
  /**
   * The cast throws ClassCastException if the path names a devcontainer instead of a plain
   * container ID.
   */
  override val containerIdentifier: ContainerIdentifier.Id = path.containerIdentifier as ContainerIdentifier.Id

  override val endpoint: String? = path.endpoint

  override val name: String = "Docker: ${path.containerIdentifier}"

  @get:ApiStatus.Internal
  override val rootPathString: String = path.stringRoot

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // The exact-class check keeps descriptors of other types, such as devcontainer ones, unequal
    // even with the same root.
    if (other == null || javaClass != other.javaClass) return false

    other as DockerContainerEelDescriptor
    return rootPathString == other.rootPathString
  }

  override fun hashCode(): Int = rootPathString.hashCode()
}
