// Stand-in for the host IDE's platform API (the eel providers and resolvers); the host itself is not rebuilt here.
package com.intellij.platform.eel.provider

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.EelPath
import java.nio.file.Path

interface EelProvider {
  fun getEelDescriptor(path: Path): EelDescriptor?

  companion object {
    val EP_NAME: ExtensionPointName<EelProvider> = ExtensionPointName("com.intellij.eelProvider")
  }
}

interface EelMachineResolver {
  fun getResolvedEelMachine(eelDescriptor: EelDescriptor): EelMachine?

  companion object {
    val EP_NAME: ExtensionPointName<EelMachineResolver> = ExtensionPointName("com.intellij.eelMachineResolver")
  }
}

class EelUnavailableException(message: String) : Exception(message)

object LocalEelDescriptor : EelDescriptor {
  override val name: String = "Local"
  override val osFamily: EelOsFamily = if (System.getProperty("os.name").startsWith("Windows")) EelOsFamily.Windows else EelOsFamily.Posix
}

object EelProviderUtil {
  /** The first registered provider that knows the path, else the local machine. */
  @JvmStatic
  fun getEelDescriptor(path: Path): EelDescriptor =
    EelProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.getEelDescriptor(path) } ?: LocalEelDescriptor
}

fun Path.getEelDescriptor(): EelDescriptor = EelProviderUtil.getEelDescriptor(this)

fun Project.getEelDescriptor(): EelDescriptor = basePath?.let { Path.of(it).getEelDescriptor() } ?: LocalEelDescriptor

/** The machine of the first registered resolver that knows the project's descriptor; null for the local machine. */
fun Project.getEelMachine(): EelMachine? =
  getEelDescriptor().let { descriptor -> EelMachineResolver.EP_NAME.extensionList.firstNotNullOfOrNull { it.getResolvedEelMachine(descriptor) } }

/** The part of the path below its topmost ancestor with the same descriptor, as an absolute path. */
fun Path.asEelPath(): EelPath {
  val descriptor = getEelDescriptor()
  val root = generateSequence(this) { it.parent }.takeWhile { it.getEelDescriptor() == descriptor }.last()
  return EelPath("/" + root.relativize(this).joinToString("/"))
}
