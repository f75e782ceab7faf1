// Stand-in for the host platform's icons: a blank placeholder.
package com.intellij.icons

import javax.swing.Icon
import javax.swing.ImageIcon

object AllIcons { object CodeWithMe { val CwmShared: Icon = ImageIcon() } }
