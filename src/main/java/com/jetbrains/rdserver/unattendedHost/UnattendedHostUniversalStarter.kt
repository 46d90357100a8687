/*
 * Starts the IDE as an unattended remote-development host, then hands control to another
 * application starter picked by the first remaining argument, falling back to the regular IDE
 * starter. Both premain and start first drop the command name and strip remote-dev arguments.
 * Start also runs host setup with the default port and a subclass hook before delegating. External
 * command lines are cleaned the same way and passed to the shared command-line processor.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.findStarter
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.PortNumber
import com.jetbrains.rdserver.ports.RemoteDefaults
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
  private fun getCleanedArguments(args: List<String>): List<String> {
    // The first element is this starter's own command, so it is dropped before the remote-dev
    // arguments are stripped.
    return UnattendedStarterUtil.stripRemoteDevArguments(args.drop(1)).toList()
  }

  private fun getDelegateStarter(args: List<String>): ApplicationStarter {
    // Both an empty list and a command for which findStarter yields null fall back to IdeStarter;
    // for example, an empty list gives IdeStarter.
    return findStarter(args.getOrNull(0) ?: return IdeStarter()) ?: return IdeStarter()
  }

  open val defaultPort: PortNumber = RemoteDefaults.defaultPort

  override val isHeadless: Boolean = false

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    val cleanedArguments = getCleanedArguments(args)
    getDelegateStarter(cleanedArguments).premain(cleanedArguments)
  }

  // Hook for subclasses, invoked before the start is handed over to the delegate starter
  open suspend fun beforeDelegatingInStart(args: List<String>) {
  }

  override suspend fun start(args: List<String>) {
    // Host setup gets the arguments without the command name but before stripping, so it still
    // sees the remote-dev arguments.
    UnattendedStarterUtil.start(defaultPort, args.drop(1))
    val cleanedArguments = getCleanedArguments(args)
    beforeDelegatingInStart(cleanedArguments)
    val delegateStarter = getDelegateStarter(cleanedArguments)
    // Modern starters run directly in the current coroutine; older starters go through main below.
    if (delegateStarter is ModernApplicationStarter) {
      delegateStarter.start(cleanedArguments)
      return
    }

    @Suppress("EXPERIMENTAL_API_USAGE", "DEPRECATION", "ForbiddenInSuspectContextMethod")
    run {
      // Any value other than 2 or 3 runs main on the EDT.
      withContext(when (delegateStarter.requiredModality) {
                    // any modality on the EDT
                    2 -> Dispatchers.EDT + ModalityState.any().asContextElement()
                    // not on the EDT
                    3 -> EmptyCoroutineContext
                    else -> Dispatchers.EDT
                  }) {
        delegateStarter.main(cleanedArguments)
      }
    }
  }

  override fun canProcessExternalCommandLine(): Boolean {
    return true
  }

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val cleanedArguments = getCleanedArguments(args)
    // Suspends until the processor's future completes, then returns its result.
    return CommandLineProcessor.processExternalCommandLine(cleanedArguments, currentDirectory).future.await()
  }
}
