// Stand-in for the host platform's theme colours.
package com.intellij.util.ui

import java.awt.Color

object JBUI { object CurrentTheme { object Validator { fun warningBackgroundColor(): Color = Color.YELLOW } } }
