// Stand-in for the host IDE's platform API (virtual files).
package com.intellij.openapi.vfs

abstract class VirtualFile {
  abstract val name: String
  abstract val path: String
  abstract val isDirectory: Boolean
  abstract val children: Array<VirtualFile>

  override fun toString(): String = name
}
