// Stand-in for the host IDE's platform API (what a file chooser shows and lets choose).
package com.intellij.openapi.fileChooser

import com.intellij.openapi.vfs.VirtualFile

class FileChooserDescriptor(private val chooseFiles: Boolean, val title: String) {
  var roots: List<VirtualFile> = emptyList()
    private set

  fun withRoots(vararg roots: VirtualFile): FileChooserDescriptor = apply { this.roots = roots.toList() }

  fun isFileVisible(file: VirtualFile): Boolean = chooseFiles || file.isDirectory
}

object FileChooserDescriptorFactory {
  @JvmStatic
  fun singleDir(): FileChooserDescriptor = FileChooserDescriptor(chooseFiles = false, title = "Select Directory")
}
