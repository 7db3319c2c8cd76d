// Stand-in for the Docker Engine (not rebuilt): an engine is a folder, reached by the API URL
// unix://<folder>/docker.sock. A container is the subfolder containers/<full id>/ with labels.properties,
// a file `running` while it runs, and rootfs/ as its file system.
package dockerengine

import java.io.File
import java.io.IOException
import java.util.Properties

class DockerEngine private constructor(private val containersFolder: File) {
  class Container(val id: String, val labels: Map<String, String>, val isRunning: Boolean)

  class FileEntry(val name: String, val isDirectory: Boolean)

  fun listContainers(): List<Container> = containersFolder.listFiles()!!.filter(File::isDirectory).sortedBy(File::getName).map { folder ->
    val labels = Properties()
    File(folder, "labels.properties").takeIf(File::isFile)?.reader()?.use(labels::load)
    Container(folder.name, labels.stringPropertyNames().associateWith(labels::getProperty), File(folder, "running").exists())
  }

  /**
   * Nothing is signalled; the engine sends SIGTERM, then SIGKILL after a timeout.
   */
  fun stopContainer(id: String) {
    File(container(id), "running").delete()
    println("Docker Engine: stopped container $id")
  }

  fun listFiles(id: String, path: String): List<FileEntry> =
    File(container(id), "rootfs/$path").listFiles().orEmpty().sortedBy(File::getName).map { FileEntry(it.name, it.isDirectory) }

  /** The file's bytes, or null when there is no such file. */
  fun readFile(id: String, path: String): ByteArray? = File(container(id), "rootfs/$path").takeIf(File::isFile)?.readBytes()

  /**
   * Needs the full id; the Docker Engine also accepts a unique prefix or the container's name.
   */
  private fun container(id: String): File = File(containersFolder, id).takeIf(File::isDirectory) ?: throw IOException("No such container: $id")

  companion object {
    fun connect(apiUrl: String): DockerEngine {
      val folder = apiUrl.takeIf { it.startsWith("unix://") && it.endsWith("/docker.sock") }?.removePrefix("unix://")?.removeSuffix("/docker.sock")
      val containers = folder?.let { File(it, "containers") }?.takeIf(File::isDirectory)
      return DockerEngine(containers ?: throw IOException("Cannot connect to the Docker daemon at $apiUrl"))
    }
  }
}
