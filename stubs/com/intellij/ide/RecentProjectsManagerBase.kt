// Stand-in for the host IDE's platform API (recent projects, most recent first).
package com.intellij.ide

import java.util.concurrent.CopyOnWriteArrayList

class RecentProjectsManagerBase private constructor() {
  /**
   * This stub keeps the paths in memory only; the IDE's manager saves them with its settings
   * across restarts.
   */
  private val paths = CopyOnWriteArrayList<String>()

  fun getRecentPaths(): List<String> = paths.toList()

  fun addRecentPath(path: String) {
    paths -= path
    paths.add(0, path)
  }

  companion object {
    private val instance = RecentProjectsManagerBase()

    @JvmStatic
    fun getInstanceEx(): RecentProjectsManagerBase = instance
  }
}
