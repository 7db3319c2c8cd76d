/*
 * Presents a container's file tree as virtual files rooted at "/", listing each directory's
 * children through the container's agent.
 */
package com.intellij.docker.vfs

import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.openapi.vfs.VirtualFile

/**
 * The file system of the runtime's container, listed through its agent.
 */
class DockerFileSystem(private val runtime: DockerApplicationRuntime) {
  val root: VirtualFile = DockerVirtualFile("/", isDirectory = true)

  /**
   * Paths are built downward from "/", so they are already absolute inside the container and are
   * returned unchanged.
   */
  fun getPathInsideContainer(file: VirtualFile): String = file.path

  private inner class DockerVirtualFile(override val path: String, override val isDirectory: Boolean) : VirtualFile() {
    /**
     * "/home/app" gives "app". The root "/" has an empty tail, so its name falls back to "/".
     */
    override val name: String = path.substringAfterLast('/').ifEmpty { path }

    /**
     * Not cached: every read lists the directory through the agent again. trimEnd avoids a double
     * slash under the root, so "/" plus "home" gives "/home", and "/home" plus "app" gives
     * "/home/app".
     */
    override val children: Array<VirtualFile>
      get() = runtime.agentContainer.let { it.agent.listFiles(it.containerId, path) }
        .map { DockerVirtualFile(path.trimEnd('/') + "/" + it.name, it.isDirectory) }
        .toTypedArray()
  }
}
