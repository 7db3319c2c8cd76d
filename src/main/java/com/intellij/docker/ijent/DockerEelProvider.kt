/*
 * Maps a path to a Docker eel descriptor when its text matches one of the DockerEelPathFormat
 * formats. The devcontainer format gets a devcontainer descriptor and every other format gets a
 * container descriptor.
 */
package com.intellij.docker.ijent

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.provider.EelProvider
import java.nio.file.Path

/**
 * Gives the descriptor of a path in one of the Docker path formats.
 */
class DockerEelProvider : EelProvider {
  override fun getEelDescriptor(path: Path): EelDescriptor? {
    val pathString = path.toString()
    // A path that matches no format, or whose parse fails, gets null.
    val format = DockerEelPathFormat.detect(pathString) ?: return null
    val representation = format.parse(pathString) ?: return null
    return if (format is DockerEelPathFormat.Devcontainer) DockerDevcontainerEelDescriptor(representation)
    else DockerContainerEelDescriptor(representation)
  }
}
