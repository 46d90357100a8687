// Stand-in for the IDE platform's application, starters and folders: services made on first use, an event thread, exit.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.awt.GraphicsEnvironment
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class Application {
  private val services = HashMap<Class<*>, Any>()
  @Volatile
  private var eventThread: Thread? = null
  private val eventQueue = Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true; eventThread = this } }
  internal val edtDispatcher = eventQueue.asCoroutineDispatcher()
  internal val lifetimeDefinition = LifetimeDefinition()

  /** Completed with the exit code when the application exits. */
  val exitCode = CompletableDeferred<Int>()

  val isHeadlessEnvironment: Boolean
    get() = GraphicsEnvironment.isHeadless()

  /**
   * Any class with a no-argument constructor is made and kept on first request, while the platform
   * serves only registered services.
   */
  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(synchronized(services) { services.getOrPut(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() } })

  fun invokeLater(runnable: Runnable) = eventQueue.execute(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (Thread.currentThread() == eventThread) return runnable.run()
    try {
      eventQueue.submit(runnable).get()
    }
    catch (e: ExecutionException) {
      throw e.cause!!
    }
  }

  /**
   * force, exitConfirmed and restart are ignored: nothing is confirmed or restarted, unlike the
   * platform; the code only completes exitCode, which main waits on.
   */
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean, exitCode: Int = 0) {
    lifetimeDefinition.terminate()
    this.exitCode.complete(exitCode)
  }
}

interface ApplicationStarter {
  val isHeadless: Boolean
    get() = true

  /** 2: any modality on the event thread, 3: not on the event thread, else the event thread. */
  val requiredModality: Int
    get() = 3

  fun premain(args: List<String>) {}

  fun main(args: List<String>) {}

  fun canProcessExternalCommandLine(): Boolean = false

  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    CliResult(1, "${javaClass.simpleName} takes no external command lines")
}

abstract class ModernApplicationStarter : ApplicationStarter {
  abstract suspend fun start(args: List<String>)
}

/** The IDE's folders; the system properties idea.home.path, idea.config.path and idea.system.path point them elsewhere. */
object PathManager {
  fun getHomePath(): String = System.getProperty("idea.home.path") ?: System.getProperty("user.dir")

  fun getConfigDir(): Path = folder("idea.config.path", "config")

  fun getSystemDir(): Path = folder("idea.system.path", "system")

  private fun folder(property: String, name: String): Path =
    Path.of(System.getProperty(property) ?: "${System.getProperty("user.home")}/.dev-server/$name")
}

class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()

    fun any(): ModalityState = ANY
  }
}

/**
 * An empty context, so the modality passed has no effect here, unlike the platform.
 */
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

val Dispatchers.EDT: CoroutineContext
  get() = application.edtDispatcher
