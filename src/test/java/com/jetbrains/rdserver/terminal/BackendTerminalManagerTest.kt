/*
 * Checks the project's terminal sharing service from outside: which session ids each guest
 * session's host lists, and how a tab looks through its title tag, its show-icon flag and its
 * content icon. Each test starts from a new project with two guests joined, opens tabs through the
 * tool window manager and reads the backend connector back from the widget. Further cases cover a
 * late guest, the sharing notice and the ways it goes, repeated state updates, a project with no
 * guests and a widget opened before the service.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.terminal.ui.TerminalWidget
import com.jetbrains.rdserver.CodeWithMePluginBundle
import org.jetbrains.plugins.terminal.TerminalToolWindowManager
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class BackendTerminalManagerTest {
  /**
   * JUnit makes a new instance for each test, so every test gets its own project, manager and
   * guests; the global session list is filtered by project.
   */
  private val project = Project()
  /**
   * Fetched before any tab opens; the last test covers a widget opened before the service.
   */
  private val manager = BackendTerminalManager.getInstance(project)
  private val tabs = TerminalToolWindowManager.getInstance(project)
  private val guests = List(2) { ClientSessionsManager.joinGuest(project) }
  private val sharedTag = CodeWithMePluginBundle.message("tab.tag.is.shared")
  private val notSharedTag = CodeWithMePluginBundle.message("tab.tag.not.shared")

  private fun openTab() = tabs.createLocalShellWidget(null, "Tab", true, false).asNewWidget()
  /**
   * Throws ClassCastException when the widget's connector is not a BackendTtyConnector.
   */
  private fun connector(widget: TerminalWidget) = widget.ttyConnector as BackendTtyConnector
  private fun shown(session: ClientProjectSession) = BackendTerminalHost.getInstance(session).shownSessionIds
  private fun newDisposable() = object : Disposable { override fun dispose() {} }

  /**
   * With icon true the show-icon flag must be true and the content icon the shared icon; with
   * false, the flag false and no icon.
   */
  private fun assertLook(widget: TerminalWidget, tag: String, icon: Boolean) {
    val content = tabs.getContainer(widget)!!.content
    assertEquals(tag, widget.terminalTitle.tag)
    assertEquals(icon, content.getUserData(ToolWindow.SHOW_CONTENT_ICON))
    assertEquals(if (icon) AllIcons.CodeWithMe.CwmShared else null, content.icon)
  }

  @Test
  fun `sharing a terminal shows it to every guest and marks its tab`() {
    val widget = openTab()
    manager.shareTerminal(widget, "s1")
    assertEquals("s1", connector(widget).sessionId)
    guests.forEach { assertEquals(listOf("s1"), shown(it)) }
    assertLook(widget, sharedTag, true)
  }

  @Test
  fun `a new shared terminal opens a named tab shared with every guest`() {
    manager.createNewSharedTerminal("s1", "Build")
    // single() also proves the call opened exactly one tab, since the test opened none before.
    val widget = tabs.terminalWidgets.single()
    assertEquals("Build", tabs.getContainer(widget)!!.content.displayName)
    assertEquals("s1", connector(widget).sessionId)
    assertTrue(connector(widget).shared.value)
  }

  @Test
  fun `stopping sharing hides the terminal from every guest`() {
    val widget = openTab()
    manager.shareTerminal(widget, "s1")
    manager.stopSharingTerminal(widget)
    guests.forEach { assertEquals(emptyList<String>(), shown(it)) }
    assertLook(widget, notSharedTag, false)
  }

  @Test
  fun `a late guest is connected to the shared terminals only`() {
    @Suppress("DEPRECATION")
    manager.shareTerminal(tabs.createLocalShellWidget(null, "Shared", true, false), "s1")
    val privateTab = openTab()
    val late = ClientSessionsManager.joinGuest(project)
    manager.connectClientToAllSharedTerminals(late)
    // Only the tab shared before the late guest joined may reach that guest; sharing the private
    // tab afterwards must leave its list at s1 alone.
    manager.updateTerminalSharingState(privateTab, true)
    assertEquals(listOf("s1"), shown(late))
  }

  @Test
  fun `the shared notice shows the bundle's text and goes when sharing stops`() {
    val widget = openTab()
    manager.shareTerminal(widget, "s1")
    BackendTerminalManager.addShareTerminalLabel(widget, newDisposable())
    assertEquals(listOf(CodeWithMePluginBundle.message("terminal.sharing.notice")), widget.notifications.map { it.text })
    manager.stopSharingTerminal(widget)
    assertEquals(emptyList<Any>(), widget.notifications)
  }

  @Test
  fun `the notice goes by its close action and by disposing its disposable`() {
    val widget = openTab()
    manager.shareTerminal(widget, "s1")
    BackendTerminalManager.addShareTerminalLabel(widget, newDisposable())
    // Runs the close action the notice holds; the second notice then goes only through disposing
    // its own disposable.
    widget.notifications.single().onClose()
    assertEquals(emptyList<Any>(), widget.notifications)
    val disposable = newDisposable()
    BackendTerminalManager.addShareTerminalLabel(widget, disposable)
    Disposer.dispose(disposable)
    assertEquals(emptyList<Any>(), widget.notifications)
  }

  @Test
  fun `the tab's look follows the shared state and setting the same state changes nothing`() {
    val widget = openTab()
    manager.updateTerminalSharingState(widget, true)
    assertLook(widget, sharedTag, true)
    // A hand-set tag that survives a second true update shows that repeating the same state
    // changes nothing.
    widget.terminalTitle.tag = "kept"
    manager.updateTerminalSharingState(widget, true)
    assertEquals("kept", widget.terminalTitle.tag)
    manager.updateTerminalSharingState(widget, false)
    assertLook(widget, notSharedTag, false)
  }

  @Test
  fun `with no guest in the project a shared tab has no tag and no icon`() {
    val alone = Project()
    BackendTerminalManager.getInstance(alone).createNewSharedTerminal("s1", "Build")
    val aloneTabs = TerminalToolWindowManager.getInstance(alone)
    val widget = aloneTabs.terminalWidgets.single()
    assertNull(widget.terminalTitle.tag)
    // False, not null: the flag is still written when the project has no guest.
    assertEquals(false, aloneTabs.getContainer(widget)!!.content.getUserData(ToolWindow.SHOW_CONTENT_ICON))
  }

  @Test
  fun `a terminal opened before the service has no backend connector and is left alone`() {
    // Both the widget and the guest come before the service is fetched, so both calls below must
    // leave the list empty and the tag unset.
    val other = Project()
    val widget = TerminalToolWindowManager.getInstance(other).createLocalShellWidget(null, "Plain", true, false).asNewWidget()
    val guest = ClientSessionsManager.joinGuest(other)
    val otherManager = BackendTerminalManager.getInstance(other)
    otherManager.shareTerminal(widget, "s1")
    otherManager.updateTerminalSharingState(widget, true)
    assertEquals(emptyList<String>(), shown(guest))
    assertNull(widget.terminalTitle.tag)
  }
}
