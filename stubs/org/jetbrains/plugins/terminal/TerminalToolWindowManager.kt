// Stand-in for the host's terminal plug-in: shell widgets and their tabs, with no shell process.
package org.jetbrains.plugins.terminal

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.terminal.JBTerminalWidget
import com.intellij.terminal.ui.TerminalWidget
import com.jediterm.terminal.TtyConnector
import javax.swing.Icon

class ShellTerminalWidget : JBTerminalWidget() {
  /**
   * Returns this widget itself, whereas the platform's asNewWidget gives a separate bridge object
   * wrapping it.
   */
  fun asNewWidget(): TerminalWidget = this

  companion object {
    fun asShellJediTermWidget(widget: TerminalWidget) = widget as? ShellTerminalWidget
  }
}

class TerminalToolWindowManager(project: Project) {
  companion object {
    fun getInstance(project: Project) = project.getService(TerminalToolWindowManager::class.java)
  }

  // How a plug-in wraps the connector of each local shell.
  var ttyConnectorWrapper: (TtyConnector) -> TtyConnector = { it }
  private val containers = LinkedHashMap<TerminalWidget, TerminalContainer>()
  val terminalWidgets get() = containers.keys.filterIsInstance<JBTerminalWidget>()

  fun getContainer(widget: TerminalWidget) = containers[widget]

  /**
   * Ignores the directory, focus and deferral arguments, which the plug-in's method uses when it
   * starts the shell.
   */
  fun createLocalShellWidget(workingDirectory: String?, tabName: String?, requestFocus: Boolean, deferSessionStartUntilUiShown: Boolean) =
    ShellTerminalWidget().also {
      containers[it] = TerminalContainer(Content(tabName))
      it.ttyConnectorAccessor.ttyConnector = ttyConnectorWrapper(object : TtyConnector {})
    }
}

class TerminalContainer(val content: Content)

class Content(val displayName: String?) {
  var icon: Icon? = null
  private val userData = HashMap<Key<*>, Any?>()

  fun <T> putUserData(key: Key<T>, value: T?) { userData[key] = value }
  @Suppress("UNCHECKED_CAST") fun <T> getUserData(key: Key<T>) = userData[key] as T?
}
