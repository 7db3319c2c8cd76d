/*
 * Stops the devcontainer behind a project's Docker eel machine when that project closes.
 * projectClosed picks how: if the IDE is exiting or no other project remains open, it blocks the
 * closing thread until stopContainers returns. Otherwise it launches a coroutine in the plugin's
 * main scope and shows modal progress on the project while stopping. stopContainers does its
 * container lookup and stop on the IO dispatcher.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.devcontainers.stopAfterShutdown
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCloseListener
import com.intellij.openapi.project.ProjectManager
import com.intellij.platform.eel.provider.getEelMachine
import com.intellij.platform.ide.progress.withModalProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

internal class DevcontainerProjectCloseListener : ProjectCloseListener {
  override fun projectClosed(project: Project) {
    // Projects whose eel machine is not a Docker one are ignored.
    val eelMachine = project.getEelMachine() as? DockerEelMachine ?: return
    val application = ApplicationManager.getApplication()
    val openedProjects = ProjectManager.getInstance().openProjects
    // True when no projects are listed at all, or when the only one listed is the project now
    // closing.
    val isLastProject = openedProjects.isEmpty() || (openedProjects.size == 1 && openedProjects[0] == project)

    if (application.isExitInProgress || isLastProject) {
      // The IDE or the last project is closing, so the containers are stopped synchronously
      runBlocking {
        stopContainers(eelMachine)
      }
    }
    else {
      // Other projects stay open, so the close itself is not blocked and the stop runs in a
      // launched coroutine.
      DockerMainCoroutineScopeHolder.getInstance().launch {
        val title = DockerBundle.message("devcontainers.modal.progress.title.stopping.containers")
        withModalProgress(project, title) {
          stopContainers(eelMachine)
        }
      }
    }
  }

  private suspend fun stopContainers(eelMachine: DockerEelMachine) =
    withContext(Dispatchers.IO) {
      // A container that is not a devcontainer yields null and nothing is stopped.
      val devcontainer = Devcontainer.asDevcontainer(eelMachine.computeContainer()) ?: return@withContext null
      devcontainer.stopAfterShutdown()
    }
}
