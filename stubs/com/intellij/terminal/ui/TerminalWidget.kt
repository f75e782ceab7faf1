// Stand-in for the host's terminal widget API: its connector, title and notices.
package com.intellij.terminal.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.EditorNotificationPanel
import com.jediterm.terminal.TtyConnector

/**
 * An open class here, whereas the platform's TerminalWidget is an interface.
 */
open class TerminalWidget {
  val ttyConnectorAccessor = TtyConnectorAccessor()
  val ttyConnector get() = ttyConnectorAccessor.ttyConnector
  val terminalTitle = TerminalTitle()
  val notifications = mutableListOf<EditorNotificationPanel>()

  fun addNotification(notification: EditorNotificationPanel, disposable: Disposable) {
    notifications += notification
    Disposer.register(disposable) { notifications -= notification }
  }
}

class TtyConnectorAccessor {
  private val waiting = mutableListOf<(TtyConnector) -> Unit>()
  var ttyConnector: TtyConnector? = null
    set(value) {
      field = value
      if (value != null) waiting.apply { forEach { it(value) } }.clear()
    }

  fun executeWithTtyConnector(action: (TtyConnector) -> Unit) {
    val connector = ttyConnector
    if (connector != null) action(connector) else waiting += action
  }
}

class TerminalTitle {
  var tag: String? = null
  fun change(update: TerminalTitle.() -> Unit) = update()
}
