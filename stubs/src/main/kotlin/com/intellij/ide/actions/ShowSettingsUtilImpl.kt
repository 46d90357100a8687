// Stand-in for the IDE platform's settings groups.
package com.intellij.ide.actions

import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project

object ShowSettingsUtilImpl {
  /**
   * Fixed groups, both arguments ignored; the platform collects registered configurables.
   */
  fun getConfigurableGroups(project: Project?, withIdeSettings: Boolean): Array<ConfigurableGroup> =
    arrayOf("Appearance & Behavior", "Keymap", "Editor", "Plugins").map(::ConfigurableGroup).toTypedArray()
}
