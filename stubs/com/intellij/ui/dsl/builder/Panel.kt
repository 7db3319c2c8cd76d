// Stand-in for the host IDE's platform API (the UI DSL): rows of cells laid out with plain Swing.
package com.intellij.ui.dsl.builder

import java.awt.BorderLayout
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

enum class Align { FILL }

class Cell<T : JComponent> internal constructor(val component: T, private val row: JPanel) {
  fun align(align: Align): Cell<T> = apply {
    if (align == Align.FILL) row.add(component, BorderLayout.CENTER)
  }
}

class Row internal constructor(internal val component: JPanel = JPanel(BorderLayout())) {
  /**
   * A row lays out only its last cell; the DSL places cells side by side.
   */
  fun <T : JComponent> cell(component: T): Cell<T> = Cell(component, this.component).also { this.component.add(component, BorderLayout.WEST) }
}

class Panel internal constructor(internal val component: JPanel) {
  fun row(init: Row.() -> Unit) {
    component.add(Row().apply(init).component)
  }
}

fun panel(init: Panel.() -> Unit): JPanel = JPanel().also {
  it.layout = BoxLayout(it, BoxLayout.Y_AXIS)
  Panel(it).init()
}
