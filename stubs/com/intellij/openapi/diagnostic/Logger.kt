// Stand-in for the host platform's logging, handed on to java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level
import java.util.logging.Logger

inline fun <reified T : Any> logger(): Logger = Logger.getLogger(T::class.java.name)

fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.log(Level.SEVERE, it.toString(), it) }.getOrNull()
