// Example: plays the host's part, opening a project with guests and running each job of the sharing service once.
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.terminal.ui.TerminalWidget
import com.jetbrains.rdserver.terminal.BackendTerminalHost
import com.jetbrains.rdserver.terminal.BackendTerminalManager
import org.jetbrains.plugins.terminal.TerminalToolWindowManager

/**
 * Joins two guests, then runs each terminal-sharing call in turn, printing after each step what
 * every guest session reports shown, plus the tab's tag, icon and notices.
 */
fun main() {
  val project = Project()
  val manager = BackendTerminalManager.getInstance(project)
  val tabs = TerminalToolWindowManager.getInstance(project)
  repeat(2) { ClientSessionsManager.joinGuest(project) }
  fun show(step: String, widget: TerminalWidget) {
    val shown = ClientSessionsManager.getProjectSessions(project, ClientKind.REMOTE).map { BackendTerminalHost.getInstance(it).shownSessionIds }
    val content = tabs.getContainer(widget)!!.content
    println("$step: guests see $shown; tab ${content.displayName}: tag ${widget.terminalTitle.tag}, " +
            "icon ${content.getUserData(ToolWindow.SHOW_CONTENT_ICON)}, notices ${widget.notifications.map { it.text }}")
  }

  val build = tabs.createLocalShellWidget(null, "Build", true, false).asNewWidget()
  manager.shareTerminal(build, "build")
  show("share", build)
  manager.createNewSharedTerminal("tests", "Tests")
  val tests = tabs.terminalWidgets.last()
  show("new shared terminal", tests)
  manager.stopSharingTerminal(tests)
  show("stop sharing", tests)
  manager.connectClientToAllSharedTerminals(ClientSessionsManager.joinGuest(project))
  show("late guest", build)
  val disposable = Disposable {}
  BackendTerminalManager.addShareTerminalLabel(build, disposable)
  show("notice", build)
  Disposer.dispose(disposable)
  show("disposed", build)
  manager.updateTerminalSharingState(build, false)
  show("not shared", build)
}
