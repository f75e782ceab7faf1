/*
 * Keeps the backend connectors bound to one client session's service and reports which of them are
 * shared. A connector bound twice is stored once, and unbinding drops it.
 */
package com.jetbrains.rdserver.terminal

import com.intellij.openapi.client.ClientProjectSession
import org.jetbrains.plugins.terminal.ShellTerminalWidget

class BackendTerminalHost(session: ClientProjectSession) {
  companion object {
    fun getInstance(session: ClientProjectSession): BackendTerminalHost {
      return session.getService(BackendTerminalHost::class.java)
    }
  }

  private val terminals = LinkedHashSet<BackendTtyConnector>()

  /**
   * Recomputed on each read from the connectors' current shared values, in binding order; a
   * connector with no session id shows as null.
   */
  val shownSessionIds: List<String?>
    get() = terminals.filter { it.shared.value }.map { it.sessionId }

  fun bind(widget: ShellTerminalWidget, connector: BackendTtyConnector) {
    terminals.add(connector)
  }

  fun unbind(connector: BackendTtyConnector) {
    terminals.remove(connector)
  }
}
