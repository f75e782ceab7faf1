// Stand-in for the host platform's notice panel.
package com.intellij.ui

import java.awt.Color

class EditorNotificationPanel(background: Color) {
  var text: String? = null
  var onClose: () -> Unit = {}

  fun setCloseAction(action: () -> Unit) { onClose = action }
}
