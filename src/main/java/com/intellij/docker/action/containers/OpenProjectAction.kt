/*
 * Opens a project that lives inside a running Docker container in the IDE, with three variants
 * that differ only in where the project path comes from. One lets the user pick a directory in the
 * container's file system, one lists recent projects that belong to the same container, and one
 * reads a path from a container label. doPerformAction records a usage event, asks the variant for
 * a path and, if one is returned, passes it to openProject together with the container and server.
 * All variants start from the shared visibility rule in isVisible, and their usage events are
 * registered in one counter group.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerIcons
import com.intellij.docker.agent.devcontainers.isDevcontainer
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ijent.DockerEelDescriptor
import com.intellij.docker.ijent.openProject
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.getEelDescriptor
import com.intellij.docker.ui.utils.withoutBorder
import com.intellij.docker.vfs.DockerFileSystem
import com.intellij.execution.services.ServiceViewActionUtils
import com.intellij.ide.RecentProjectsManagerBase
import com.intellij.ide.actions.NonTrivialActionGroup
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileChooser.ex.FileSystemTreeImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsActions
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.eel.provider.EelProviderUtil
import com.intellij.platform.eel.provider.asEelPath
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.PlatformUtils
import java.awt.Dimension
import java.nio.file.Paths
import javax.swing.JComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class OpenProjectAction : ContainerActionBase() {
  /**
   * Returns a path inside the container, or null to stop the action without opening anything.
   */
  protected abstract suspend fun getProjectPath(runtime: DockerApplicationRuntime): String?

  protected abstract fun getFusEventId(): EventId

  /**
   * Shows the action only for a running container on a local Docker server. Devcontainers
   * additionally need native devcontainer mode support, and other containers are offered only in
   * IntelliJ-based and RustRover builds as reported by PlatformUtils.
   */
  override fun isVisible(runtime: DockerApplicationRuntime): Boolean {
    if (!runtime.isRunning) return false
    // do not show for a remote Docker environment
    if (!DockerCloudConfiguration.isDockerOnSameMachine(runtime.server.configuration)) return false
    if (runtime.agentContainer.isDevcontainer()) {
      return DockerCloudConfiguration.supportsNativeDevcontainerMode(runtime.context.serverConfiguration)
    }
    else {
      return PlatformUtils.isIntelliJ() || PlatformUtils.isRustRover()
    }
  }

  class SelectDirectory : OpenProjectAction() {
    override fun getFusEventId(): EventId {
      return UsagesCollector.DASHBOARD_SELECT_DIRECTORY_EVENT
    }

    /**
     * The chooser is rooted at the container's virtual file system, so only container directories
     * can be picked. The dialog must run on the EDT, and a cancelled dialog yields null, which
     * ends doPerformAction. The chosen VirtualFile is converted back to a path as seen inside the
     * container.
     */
    override suspend fun getProjectPath(runtime: DockerApplicationRuntime): String? {
      val fs = DockerFileSystem(runtime)
      val descriptor = FileChooserDescriptorFactory.singleDir().withRoots(fs.root)
      val file = withContext(Dispatchers.EDT) {
        ChooseFileDialog(runtime.project, descriptor).showAndGetPath()
      } ?: return null
      return fs.getPathInsideContainer(file)
    }

    /**
     * Hosts a FileSystemTreeImpl in a plain dialog instead of the standard file chooser, so the
     * tree shows only the roots given in the descriptor.
     */
    private class ChooseFileDialog(project: Project, descriptor: FileChooserDescriptor) : DialogWrapper(project) {
      private val tree = Tree()
      private val fsTree = FileSystemTreeImpl(project, descriptor, tree, null, null, null)

      init {
        title = descriptor.title
        tree.isRootVisible = false
        tree.showsRootHandles = true
        // Ties the tree's lifetime to the dialog so it is disposed when the dialog closes. init()
        // runs last because it builds the center panel from the already configured tree.
        Disposer.register(disposable, fsTree)
        init()
      }

      override fun createCenterPanel(): JComponent? {
        return panel {
          row {
            cell(ScrollPaneFactory.createScrollPane(fsTree.tree).also {
              it.preferredSize = Dimension(400, 400)
            }).align(Align.FILL)
          }
        }.withoutBorder()
      }

      /**
       * Null when the dialog is cancelled. It can also be null when OK is pressed with nothing
       * selected.
       */
      fun showAndGetPath(): VirtualFile? {
        return if (showAndGet()) fsTree.selectedFile else null
      }
    }
  }

  /**
   * Submenu of recent projects that belong to the container currently selected in the service
   * view.
   */
  class Recent : NonTrivialActionGroup() {
    override fun update(e: AnActionEvent) {
      // Always put the icon in the actionGroup rather than in child actions
      e.presentation.putClientProperty(ActionUtil.SHOW_ICON_IN_MAIN_MENU, true)
      super.update(e)
    }

    /**
     * Returns no children when there is no event or no Docker runtime target. A recent path is
     * kept only if its eel descriptor is a Docker one with the same rootPath as this runtime, so
     * local projects and projects in other containers are dropped.
     */
    override fun getChildren(e: AnActionEvent?): Array<AnAction> {
      val runtime = e?.let { ServiceViewActionUtils.getTarget(it, DockerApplicationRuntime::class.java) } ?: return emptyArray()
      return RecentProjectsManagerBase.getInstanceEx().getRecentPaths()
        .map { path -> Paths.get(path) }
        .mapNotNull { path ->
          val descriptor = EelProviderUtil.getEelDescriptor(path)
          if (descriptor !is DockerEelDescriptor) return@mapNotNull null

          if (descriptor.rootPath != runtime.getEelDescriptor().rootPath) return@mapNotNull null


          // The eel path string is used both as the menu text and as the path opened inside the
          // container.
          OpenRecentProjectAction(path.asEelPath().toString())
        }
        .toTypedArray()
    }

    private class OpenRecentProjectAction(@param:NlsActions.ActionText private val recentProjectPath: String) : OpenProjectAction() {
      override fun getFusEventId(): EventId {
        return UsagesCollector.DASHBOARD_OPEN_RECENT_PROJECT_EVENT
      }

      override fun update(e: AnActionEvent) {
        e.presentation.text = recentProjectPath
        e.presentation.icon = DockerIcons.Docker
        super.update(e)
      }

      override suspend fun getProjectPath(runtime: DockerApplicationRuntime): String? {
        return recentProjectPath
      }
    }
  }

  class FromLabelPath : OpenProjectAction() {
    override fun getFusEventId(): EventId {
      return UsagesCollector.DASHBOARD_OPEN_PROJECT_EVENT
    }

    override suspend fun getProjectPath(runtime: DockerApplicationRuntime): String? {
      return getPathFromLabel(runtime)
    }

    /**
     * Shows the label's path in the menu text, and returns null when the container has no such
     * label.
     */
    override fun actionText(e: AnActionEvent, runtime: DockerApplicationRuntime): @NlsActions.ActionText String? {
      val projectPath = getPathFromLabel(runtime) ?: return null
      return DockerBundle.message("OpenProjectAction.FromLabelPath.action.project.path.text", projectPath)
    }

    /**
     * Devcontainers and containers without the project path label are excluded before the shared
     * rules are checked.
     */
    override fun isVisible(runtime: DockerApplicationRuntime): Boolean {
      return !runtime.agentContainer.isDevcontainer() && getPathFromLabel(runtime) != null && super.isVisible(runtime)
    }

    private fun getPathFromLabel(runtime: DockerApplicationRuntime): String? {
      return runtime.agentContainer.containerLabels.get(PROJECT_PATH_LABEL)
    }
  }

  /**
   * The event is logged before the path is resolved, so a cancelled directory choice is still
   * counted.
   */
  override suspend fun doPerformAction(e: AnActionEvent, runtime: DockerApplicationRuntime) {
    getFusEventId().log()
    val path = getProjectPath(runtime) ?: return
    openProject(runtime.agentContainer, path, runtime.server)
  }

  object UsagesCollector : CounterUsagesCollector() {
    /**
     * Version 1 of the event group. All three dashboard events below are registered in it.
     */
    private val EVENT_GROUP = EventLogGroup("docker.eel.open.project", 1, description = "Opening a project in Docker via Eel events")

    override fun getGroup(): EventLogGroup = EVENT_GROUP

    val DASHBOARD_OPEN_PROJECT_EVENT: EventId = EVENT_GROUP.registerEvent("dashboard.open.project", "Open a project from Dashboard")

    val DASHBOARD_OPEN_RECENT_PROJECT_EVENT: EventId = EVENT_GROUP.registerEvent("dashboard.open.recent.project", "Open a recent project from Dashboard")

    val DASHBOARD_SELECT_DIRECTORY_EVENT: EventId = EVENT_GROUP.registerEvent("dashboard.select.directory", "Select a directory from Dashboard")
  }

  companion object {
    /**
     * Container label whose value FromLabelPath uses as the project path inside the container.
     */
    const val PROJECT_PATH_LABEL: String = "com.intellij.project.path"
  }
}
