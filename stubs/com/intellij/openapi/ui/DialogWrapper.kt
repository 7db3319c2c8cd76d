// Stand-in for the host IDE's platform API (dialogs): a plain modal Swing dialog with OK and Cancel.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import java.awt.Frame
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel

abstract class DialogWrapper(project: Project?) {
  var title: String = ""
  private var centerPanel: JComponent? = null

  /** Disposed when the dialog closes, with what is registered on it. */
  val disposable: Disposable = object : Disposable {
    override fun dispose() {}
  }

  protected fun init() {
    centerPanel = createCenterPanel()
  }

  protected abstract fun createCenterPanel(): JComponent?

  /** Shows the dialog and waits; true when it was closed with OK. */
  fun showAndGet(): Boolean = try {
    // This stub lets any thread show the dialog; the IDE's DialogWrapper requires the event
    // dispatch thread and fails otherwise.
    testAnswer?.invoke(centerPanel ?: JPanel()) ?: showDialog()
  }
  finally {
    Disposer.dispose(disposable)
  }

  private fun showDialog(): Boolean {
    var ok = false
    // This stub gives the dialog no owner window; the IDE parents it to the project's frame.
    val dialog = JDialog(null as Frame?, title, true)
    val buttons = JPanel()
    buttons.add(JButton("OK").apply { addActionListener { ok = true; dialog.dispose() } })
    buttons.add(JButton("Cancel").apply { addActionListener { dialog.dispose() } })
    centerPanel?.let { dialog.contentPane.add(it, BorderLayout.CENTER) }
    dialog.contentPane.add(buttons, BorderLayout.SOUTH)
    dialog.pack()
    dialog.setLocationRelativeTo(null)
    dialog.isVisible = true
    return ok
  }

  companion object {
    /** Set by a headless test only: it gets the dialog's content in place of a person and answers OK or Cancel. */
    @JvmStatic
    var testAnswer: ((JComponent) -> Boolean)? = null
  }
}
