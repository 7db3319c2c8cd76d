package com.intellij.docker.ijent

import com.intellij.platform.eel.EelDescriptorWithoutNativeFileChooserSupport
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.EelPathBoundDescriptor
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path

@ApiStatus.Internal
sealed interface DockerEelDescriptor : EelDescriptorWithoutNativeFileChooserSupport, EelPathBoundDescriptor {
  val containerIdentifier: DockerEelPathFormat.ContainerIdentifier
  /**
   * When this is null, tryFindDockerServer returns null without searching.
   */
  val endpoint: String?
  val rootPathString: String
  /**
   * Rebuilt from rootPathString on every access.
   */
  val rootPath: Path
    get() = Path.of(rootPathString)

  /**
   * Every Docker descriptor reports Posix.
   */
  override val osFamily: EelOsFamily
    get() = EelOsFamily.Posix
}
