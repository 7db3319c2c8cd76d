// Stand-in for the host IDE's platform API (projects and the project manager); the host is not rebuilt here.
package com.intellij.openapi.project

import com.intellij.ide.RecentProjectsManagerBase
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.platform.util.coroutines.childScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancel
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class Project internal constructor(val basePath: String?) {
  val name: String = basePath?.substringAfterLast('/') ?: "Default"
  internal val coroutineScope = ApplicationManager.getApplication().coroutineScope.childScope("Project $name")
  val services: ServiceContainer = ServiceContainer(coroutineScope)

  override fun toString(): String = basePath ?: name
}

interface ProjectCloseListener {
  fun projectClosed(project: Project)
}

class ProjectManager private constructor() {
  private val projects = CopyOnWriteArrayList<Project>()
  private val log = Logger("ProjectManager")

  val openProjects: Array<Project>
    get() = projects.toTypedArray()

  /** The project of the IDE's frames that show no project. */
  val defaultProject: Project by lazy { Project(null) }

  /** Opens the project, records it as recent and runs the startup activities. */
  suspend fun openProjectAsync(path: Path): Project {
    val project = Project(path.toString())
    projects += project
    RecentProjectsManagerBase.getInstanceEx().addRecentPath(path.toString())
    println("Opened project $project")
    // This stub runs the activities one by one before returning the project; the IDE runs them in
    // the background after the project opens.
    for (activity in ProjectActivity.EP_NAME.extensionList) {
      try {
        activity.execute(project)
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Exception) {
        log.error(e)
      }
    }
    return project
  }

  /** Closes the project: its scope is cancelled, then the close listeners are called. */
  fun closeProject(project: Project) {
    projects -= project
    project.coroutineScope.cancel()
    println("Closed project $project")
    // This stub finds close listeners in the extension list; the IDE delivers projectClosed
    // through its message bus topic.
    ExtensionPointName<ProjectCloseListener>(ProjectCloseListener::class.java.name).extensionList.forEach { it.projectClosed(project) }
  }

  companion object {
    private val instance = ProjectManager()

    @JvmStatic
    fun getInstance(): ProjectManager = instance
  }
}
