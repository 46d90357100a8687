// Stand-in for the IDE platform's application accessor and restarter.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application = Application()

object Restarter {
  /** The arguments a restart would pass to the IDE. */
  var appArgs: List<String> = emptyList()

  fun setMainAppArgs(args: List<String>) {
    appArgs = args
  }
}
