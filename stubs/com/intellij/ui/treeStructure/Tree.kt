// Stand-in for the host IDE's platform API (the IDE's tree component).
package com.intellij.ui.treeStructure

import javax.swing.JTree

class Tree : JTree()
