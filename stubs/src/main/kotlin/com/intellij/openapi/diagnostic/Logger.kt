// Stand-in for the IDE platform's logger: every level goes to standard error.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  fun trace(message: String?) = log("TRACE", message)

  fun debug(message: String?) = log("DEBUG", message)

  fun info(message: String?) = log("INFO", message)

  fun warn(message: String?) = log("WARN", message)

  fun error(message: String?, t: Throwable? = null) = log("ERROR", message + (t?.let { ": $it" } ?: ""))

  private fun log(level: String, message: String?) = System.err.println("$level - $category - $message")

  companion object {
    fun getInstance(category: Class<*>): Logger = Logger(category.name.substringAfterLast('.'))
  }
}

inline fun Logger.debug(lazyMessage: () -> String) = debug(lazyMessage())

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

/** An exception that steers control flow and is not a failure. */
interface ControlFlowException
