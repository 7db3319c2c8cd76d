// Stand-in for the host IDE's platform API (actions); the host's menus and toolbars are not rebuilt here.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.util.Key
import javax.swing.Icon

class Presentation(var text: String? = null) {
  var icon: Icon? = null
  var isEnabledAndVisible: Boolean = true
  private val clientProperties = HashMap<Key<*>, Any?>()

  fun <T> putClientProperty(key: Key<T>, value: T?) {
    clientProperties[key] = value
  }

  fun clone(): Presentation = Presentation(text).also { it.icon = icon; it.isEnabledAndVisible = isEnabledAndVisible }
}

/** An action invoked on the items selected where it is shown. */
class AnActionEvent(val presentation: Presentation, val selectedItems: List<Any>)

abstract class AnAction {
  val templatePresentation: Presentation = Presentation()

  open fun update(e: AnActionEvent) {}

  abstract fun actionPerformed(e: AnActionEvent)
}

abstract class ActionGroup : AnAction() {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  override fun actionPerformed(e: AnActionEvent) {}
}

class ActionManager private constructor() {
  private val actions = LinkedHashMap<String, AnAction>()

  fun registerAction(id: String, action: AnAction) {
    // This stub lets a second action with the same id replace the first; the IDE reports the
    // duplicate id as an error and keeps the first.
    actions[id] = action
  }

  fun getAction(id: String): AnAction? = actions[id]

  fun getActionIds(): List<String> = actions.keys.toList()

  companion object {
    private val instance = ActionManager()

    @JvmStatic
    fun getInstance(): ActionManager = instance
  }
}
