// Stand-in for the IDE's main and its default starter: runs the starter registered for the command, then takes
// further command lines from standard input, as the IDE does for a second invocation.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.ide.commandNameFromExtension
import com.intellij.ide.findStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.concurrent.thread
import kotlin.system.exitProcess

open class IdeStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) = coroutineScope {
    openProjectIfNeeded(args, application, this, object : AppLifecycleListener {})
  }

  protected open suspend fun openProjectIfNeeded(args: List<String>, app: Application, cs: CoroutineScope, publisher: AppLifecycleListener) {
    for (path in args) {
      ProjectManager.getInstance().loadAndOpenProject(path) ?: Logger.getInstance(IdeStarter::class.java).warn("Cannot open $path")
    }
  }
}

fun main(args: Array<String>) {
  val arguments = args.toList()
  commandNameFromExtension = arguments.firstOrNull()
  val starter = arguments.firstOrNull()?.let(::findStarter) ?: IdeStarter()
  val exitCode = runBlocking {
    try {
      starter.premain(arguments)
      // The starter's requiredModality is not read: a non-modern starter's main always runs on the
      // event thread, while the platform runs it off that thread when the value is 3.
      if (starter is ModernApplicationStarter) starter.start(arguments) else withContext(Dispatchers.EDT) { starter.main(arguments) }
    }
    catch (e: Throwable) {
      System.err.println("Start failed: $e")
      exitProcess(1)
    }
    thread(isDaemon = true, name = "command lines") { readCommandLines() }
    application.exitCode.await()
  }
  exitProcess(exitCode)
}

private fun readCommandLines() {
  System.`in`.bufferedReader().forEachLine { line ->
    val args = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (args.isEmpty()) return@forEachLine
    val result = try {
      runBlocking { CommandLineProcessor.processExternalCommandLine(args, System.getProperty("user.dir")).future.await() }
    }
    catch (e: Exception) {
      CliResult(1, e.toString())
    }
    println("Exit code ${result.exitCode()}" + (result.message()?.let { ": $it" } ?: ""))
  }
}
