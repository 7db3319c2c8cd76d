/*
 * Checks the container actions that open a project: opening the path from a container label,
 * choosing a directory in a dialog tree, offering recent projects per container, and the rules for
 * when these actions show. Actions are found by their shown text through visibleActions and run
 * with their own event, and printed output carries the usage events. Each test ends by clearing
 * the dialog answer, the platform prefix property, and all projects and servers.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.TestEngine
import com.intellij.docker.TestHost
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.captureOutput
import com.intellij.docker.ijent.getEelDescriptor
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.remoteServer.configuration.RemoteServer
import example.awaitIdle
import example.visibleActions
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.nio.file.Path
import javax.swing.JTree
import javax.swing.tree.TreePath

class OpenProjectActionTest {
  @TempDir
  lateinit var dir: Path

  @AfterEach
  fun tearDown() {
    // Tests set testAnswer and idea.platform.prefix process-wide, so both are cleared before the
    // next test runs.
    DialogWrapper.testAnswer = null
    System.clearProperty("idea.platform.prefix")
    TestHost.reset()
  }

  /**
   * Keeps only the texts from visibleActions, whose entries are triples of text, action and event.
   */
  private fun texts(id: String) = visibleActions(id).map { it.first }

  /**
   * The root of the container's standard descriptor, which prefixes every project path inside that
   * container.
   */
  private fun TestEngine.root(id: String) = agentContainer(id).getEelDescriptor(server).rootPathString

  private fun perform(id: String, text: String) = captureOutput {
    // single fails unless exactly one visible action has this text.
    visibleActions(id).single { it.first == text }.let { (_, action, event) -> action.actionPerformed(event) }
    // Waiting inside the capture also catches output from work that finishes after actionPerformed
    // returns.
    awaitIdle()
  }

  @Test
  fun `FromLabelPath opens the labelled project, which Recent then offers for its own container only`() {
    val engine = TestEngine(dir)
    val id = engine.container(mapOf(OpenProjectAction.PROJECT_PATH_LABEL to "/home/app"))
    // A second labelled container, used to check that a recent entry stays with its own container.
    val other = engine.container(mapOf(OpenProjectAction.PROJECT_PATH_LABEL to "/srv"))
    // With the label present, the label-path action comes before the directory action.
    assertEquals(listOf("Open Project /home/app", "Open Project from Directory…"), texts(id))

    val output = perform(id, "Open Project /home/app")
    // The usage event marks the open as coming from the dashboard's open-project entry.
    assertTrue(output.contains("Usage event docker.eel.open.project: dashboard.open.project"), output)
    val project = ProjectManager.getInstance().openProjects.single()
    // The label path is taken inside the container: base path = root + "/home/app".
    assertEquals(engine.root(id) + "/home/app", project.basePath)

    ProjectManager.getInstance().closeProject(project)
    // Once closed, the project comes back as a recent entry, last in the list.
    assertEquals("Recent Projects | /home/app", texts(id).last())
    // The other container offers only its own label path, with no recent entry for /home/app.
    assertEquals(listOf("Open Project /srv", "Open Project from Directory…"), texts(other))
    perform(id, "Recent Projects | /home/app")
    // Reopening from the recent entry gives the same base path as before.
    assertEquals(engine.root(id) + "/home/app", ProjectManager.getInstance().openProjects.single().basePath)
  }

  @Test
  fun `SelectDirectory opens the directory chosen in the container's tree`() {
    val engine = TestEngine(dir)
    // Two top-level folders, so the walk has to pick "home" among siblings.
    val id = engine.container(files = mapOf("home/app/README" to "", "etc/hosts" to ""))
    // testAnswer gets the dialog content instead of showing the dialog. Returning true accepts it
    // with whatever path is selected.
    DialogWrapper.testAnswer = { content ->
      val tree = content.findTree()!!
      var path = TreePath(tree.model.root)
      for (name in listOf("/", "home", "app")) {
        val children = (0 until tree.model.getChildCount(path.lastPathComponent)).map { tree.model.getChild(path.lastPathComponent, it) }
        // Nodes are matched by toString. "/" is the root's child, then "home", then "app", and
        // single fails if a name is missing or repeated.
        path = path.pathByAddingChild(children.single { it.toString() == name })
      }
      tree.selectionPath = path
      true
    }
    // An unlabelled container gets only the directory action.
    assertEquals(listOf("Open Project from Directory…"), texts(id))
    val output = perform(id, "Open Project from Directory…")
    // The usage event for this path names the directory choice.
    assertTrue(output.contains("dashboard.select.directory"), output)
    assertEquals(engine.root(id) + "/home/app", ProjectManager.getInstance().openProjects.single().basePath)
  }

  /**
   * Depth-first: returns the component itself if it is a JTree, otherwise the first tree found
   * among its children, in order.
   */
  private fun Component.findTree(): JTree? = this as? JTree ?: (this as? Container)?.components?.firstNotNullOfOrNull { it.findTree() }

  @Test
  fun `the actions show only for a running local container, by their rules`() {
    val labelled = mapOf(OpenProjectAction.PROJECT_PATH_LABEL to "/home/app")
    val devcontainer = mapOf("devcontainer.local_folder" to "/home/me/app") + labelled
    val both = listOf("Docker.OpenProject.FromLabelPath", "Docker.OpenProject.SelectDirectory")
    // Builds a runtime directly, with no engine folder, and reports which of the two actions
    // update shows for it.
    fun visible(labels: Map<String, String>, running: Boolean = true, apiUrl: String? = null, nativeDevcontainers: Boolean = true): List<String> {
      val configuration = DockerCloudConfiguration().apply { this.apiUrl = apiUrl; supportsNativeDevcontainerMode = nativeDevcontainers }
      val runtime = DockerApplicationRuntime(ProjectManager.getInstance().defaultProject, RemoteServer("Docker", configuration),
                                             DockerAgentContainer(DockerAgent("unused"), "abcdef1234567890", labels, running))
      return both.filter { actionId ->
        val action = ActionManager.getInstance().getAction(actionId)!!
        // Each action gets its own clone of its template presentation, so one update cannot affect
        // the other's result.
        val event = AnActionEvent(action.templatePresentation.clone(), listOf(runtime))
        action.update(event)
        event.presentation.isEnabledAndVisible
      }
    }
    // Loads the plug-in, so ActionManager knows both action ids.
    TestHost
    // A labelled, running container on the default socket URL shows both actions.
    assertEquals(both, visible(labelled))
    // A TCP engine on the loopback host counts as local, as isDockerOnSameMachine decides.
    assertEquals(both, visible(labelled, apiUrl = "tcp://localhost:2375"))
    // A stopped container shows neither action.
    assertEquals(emptyList<String>(), visible(labelled, running = false))
    // A TCP engine on a remote host shows neither action.
    assertEquals(emptyList<String>(), visible(labelled, apiUrl = "tcp://docker.example:2375"))
    // both.drop(1) leaves only the directory action; without the label only that one shows.
    assertEquals(both.drop(1), visible(emptyMap()))
    // A devcontainer hides the label action even though it carries the label.
    assertEquals(both.drop(1), visible(devcontainer))
    // With native devcontainer mode off, a devcontainer shows neither action.
    assertEquals(emptyList<String>(), visible(devcontainer, nativeDevcontainers = false))
    // Under another platform prefix, a labelled plain container shows nothing while a devcontainer
    // keeps the directory action. tearDown clears the property.
    System.setProperty("idea.platform.prefix", "PyCharm")
    assertEquals(emptyList<String>(), visible(labelled))
    assertEquals(both.drop(1), visible(devcontainer))
  }
}
