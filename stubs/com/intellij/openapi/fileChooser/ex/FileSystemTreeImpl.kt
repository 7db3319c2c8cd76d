// Stand-in for the host IDE's platform API (the file chooser's tree): a Swing tree over the descriptor's roots,
// whose children are read when a node is first shown.
package com.intellij.openapi.fileChooser.ex

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.treeStructure.Tree
import javax.swing.event.TreeModelListener
import javax.swing.tree.TreeCellRenderer
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

class FileSystemTreeImpl(
  project: Project?,
  private val descriptor: FileChooserDescriptor,
  val tree: Tree,
  renderer: TreeCellRenderer?,
  onInitialized: Runnable?,
  onOkRunnable: Runnable?,
) : Disposable {
  private val children = HashMap<Any, List<VirtualFile>>()

  /**
   * This stub ignores the renderer and onOkRunnable; the IDE draws nodes with the renderer and
   * runs onOkRunnable when a file is chosen by double-click or Enter.
   */
  init {
    tree.model = object : TreeModel {
      override fun getRoot(): Any = descriptor
      override fun getChild(parent: Any, index: Int): Any = childrenOf(parent)[index]
      override fun getChildCount(parent: Any): Int = childrenOf(parent).size
      override fun isLeaf(node: Any): Boolean = node is VirtualFile && !node.isDirectory
      override fun getIndexOfChild(parent: Any, child: Any): Int = childrenOf(parent).indexOf(child)
      override fun valueForPathChanged(path: TreePath, newValue: Any) {}
      override fun addTreeModelListener(l: TreeModelListener) {}
      override fun removeTreeModelListener(l: TreeModelListener) {}
    }
  }

  private fun childrenOf(node: Any): List<VirtualFile> = children.getOrPut(node) {
    if (node is VirtualFile) node.children.filter(descriptor::isFileVisible) else descriptor.roots
  }

  val selectedFile: VirtualFile?
    get() = tree.selectionPath?.lastPathComponent as? VirtualFile

  /** Releases the children read so far; the tree keeps its selection. */
  override fun dispose() {
    children.clear()
  }
}
