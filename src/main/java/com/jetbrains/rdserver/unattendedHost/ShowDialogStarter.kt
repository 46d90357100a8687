/*
 * Opens a host dialog from a command line, either as the whole run of the process or typed into a
 * running host. start covers the first case and exits with the result's code.
 * processExternalCommandLine hands the dialog name to a helper object, together with this starter.
 * invokeAction performs an action by its id.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.application

/** The command `showDialog NAME`: opens a dialog of the host. */
class ShowDialogStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    val result = processExternalCommandLine(args, null)
    // A standalone run ends here, and the process exits with the command's own exit code.
    application.exit(true, true, false, result.exitCode())
  }

  /**
   * Lets a running host accept this command later, through processExternalCommandLine.
   */
  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    ShowDialogStarterProcessExternalCommandLine2(args.getOrNull(1), this)()

  fun invokeAction(actionId: String) {
    // An unknown id throws IllegalStateException instead of returning a result.
    val action = ActionManager.getInstance().getAction(actionId) ?: error("No action $actionId")
    action.actionPerformed()
  }
}
