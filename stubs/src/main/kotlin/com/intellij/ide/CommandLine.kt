// Stand-in for the IDE platform's starter registry (META-INF/plugin.xml), command-line processor and results.
package com.intellij.ide

import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

class CliResult(private val exitCode: Int, private val message: String?) {
  fun exitCode(): Int = exitCode

  fun message(): String? = message

  companion object {
    @JvmField
    val OK = CliResult(0, null)
  }
}

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: List<String>) {}
}

/** The command the application was started with. */
var commandNameFromExtension: String? = null

/** The starter registered as `<appStarter id="key" implementation="..."/>` in a plug-in descriptor. */
fun findStarter(key: String): ApplicationStarter? {
  val descriptors = ApplicationStarter::class.java.classLoader.getResources("META-INF/plugin.xml").toList()
  val starter = descriptors.asSequence().flatMap { url ->
    val starters = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.getElementsByTagName("appStarter")
    (0 until starters.length).map { starters.item(it) as Element }
  }.firstOrNull { it.getAttribute("id") == key } ?: return null
  return Class.forName(starter.getAttribute("implementation")).getDeclaredConstructor().newInstance() as ApplicationStarter
}

class CommandLineProcessorResult(val future: Deferred<CliResult>)

/** Handles the command line of a second invocation: its starter takes it, or the IDE opens the paths in it. */
object CommandLineProcessor {
  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CommandLineProcessorResult {
    val starter = args.firstOrNull()?.let(::findStarter)
    val result = if (starter != null && starter.canProcessExternalCommandLine()) {
      starter.processExternalCommandLine(args, currentDirectory)
    }
    else {
      IdeStarter().start(args)
      CliResult.OK
    }
    return CommandLineProcessorResult(CompletableDeferred(result))
  }
}
