/*
 * Delegates every TtyConnector call to the wrapped connector and adds a session id, a shared flag
 * starting false and a lifetime.
 */
package com.jetbrains.rdserver.terminal

import com.jediterm.terminal.TtyConnector
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property

class BackendTtyConnector(connector: TtyConnector) : TtyConnector by connector {
  var sessionId: String? = null
  val shared = Property(false)
  val lifetime = Lifetime()
}
