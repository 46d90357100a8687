// Stand-in for the IDE platform's action manager: holds the host's actions, which print that they were performed.
package com.intellij.openapi.actionSystem

import com.intellij.util.application

class AnAction(private val id: String) {
  fun actionPerformed() = println("Action performed: $id")
}

class ActionManager {
  private val actions = listOf("ShowAbout", "CheckForUpdates", "EditVmOptions").associateWith(::AnAction)

  fun getAction(actionId: String): AnAction? = actions[actionId]

  companion object {
    fun getInstance(): ActionManager = application.getService(ActionManager::class.java)
  }
}
