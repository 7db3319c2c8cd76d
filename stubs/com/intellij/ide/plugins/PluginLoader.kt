// Stand-in for the host IDE's plug-in loader: reads META-INF/plugin.xml and creates what it registers.
package com.intellij.ide.plugins

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

object PluginLoader {
  fun loadPlugin(descriptor: String = "META-INF/plugin.xml") {
    val classLoader = PluginLoader::class.java.classLoader
    val root = classLoader.getResourceAsStream(descriptor).use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
    val services = ApplicationManager.getApplication().services
    fun create(className: String) = services.instantiate(classLoader.loadClass(className))

    for (extensions in root.elements("extensions")) {
      val namespace = extensions.getAttribute("defaultExtensionNs")
      for (extension in extensions.elements(null)) {
        val className = extension.getAttribute("implementation").ifEmpty { extension.getAttribute("implementationClass") }
        // This stub creates extensions eagerly; the IDE creates them lazily on first use.
        ExtensionPointName.register("$namespace.${extension.tagName}", create(className))
      }
    }
    for (listener in root.elements("applicationListeners").flatMap { it.elements("listener") }) {
      // This stub makes listeners into extensions named by their topic; the IDE subscribes them to
      // that message bus topic.
      ExtensionPointName.register(listener.getAttribute("topic"), create(listener.getAttribute("class")))
    }
    for (action in root.elements("actions").flatMap { it.elements(null) }) {
      val instance = create(action.getAttribute("class")) as AnAction
      instance.templatePresentation.text = action.getAttribute("text")
      ActionManager.getInstance().registerAction(action.getAttribute("id"), instance)
    }
  }

  private fun Element.elements(tagName: String?): List<Element> =
    (0 until childNodes.length).map(childNodes::item).filterIsInstance<Element>().filter { tagName == null || it.tagName == tagName }
}
