// Stand-in for the host platform's tool window: the key that shows a tab's icon.
package com.intellij.openapi.wm

import com.intellij.openapi.util.Key

interface ToolWindow {
  companion object {
    val SHOW_CONTENT_ICON = Key<Boolean>()
  }
}
