// Stand-in for the IDE platform's settings dialogs: prints what they would show.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import com.intellij.util.application

interface Configurable {
  val displayName: String

  fun disposeUIResources() {}
}

class ConfigurableGroup(val displayName: String)

class ShowSettingsUtil {
  /**
   * Always true, as if confirmed; the platform returns what the user chose.
   */
  fun editConfigurable(project: Project?, configurable: Configurable): Boolean {
    println("Settings dialog: ${configurable.displayName}")
    return true
  }

  fun showSettingsDialog(project: Project?, vararg groups: ConfigurableGroup) =
    println("Settings dialog: " + groups.joinToString(", ") { it.displayName })

  companion object {
    fun getInstance(): ShowSettingsUtil = application.getService(ShowSettingsUtil::class.java)
  }
}
