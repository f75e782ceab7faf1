/*
 * Reads texts by key from one resource bundle; an absent key throws MissingResourceException.
 */
package com.jetbrains.rdserver

import java.util.ResourceBundle

object CodeWithMePluginBundle {
  private val bundle = ResourceBundle.getBundle("messages.CodeWithMePluginBundle")

  fun message(key: String): String = bundle.getString(key)
}
