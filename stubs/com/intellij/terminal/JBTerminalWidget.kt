// Stand-in for the host's terminal emulator widget.
package com.intellij.terminal

import com.intellij.terminal.ui.TerminalWidget

open class JBTerminalWidget : TerminalWidget() {
  companion object {
    fun asJediTermWidget(widget: TerminalWidget) = widget as? JBTerminalWidget
  }
}
