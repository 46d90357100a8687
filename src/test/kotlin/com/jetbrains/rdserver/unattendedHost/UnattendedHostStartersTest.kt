/*
 * Tests the host starters end to end by launching the platform's main in a fresh JVM with
 * temporary home, config and system folders, then reading its merged output. Other tests call the
 * starters' processExternalCommandLine, the manager and the helper functions in process. Launched
 * runs cover links, saved files, guessed values, the legacy command, help, start failures and
 * handing a command line over. In-process runs cover exit codes, option parsing, dialog lookup,
 * socket binding and boolean parsing.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.findStarter
import com.jetbrains.rdserver.ports.FixedPort
import kotlinx.coroutines.runBlocking
import org.apache.commons.cli.DefaultParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.BindException
import java.net.ServerSocket
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

class UnattendedHostStartersTest {
  @TempDir
  lateinit var dir: Path

  /**
   * Runs the platform's main in a new JVM as ./dev-server does, typing [input]; returns the exit code and the output,
   * or null and the output so far once [until] shows (the host keeps running and is stopped).
   */
  private fun launch(vararg args: String, input: String = "", env: Map<String, String> = emptyMap(), until: String? = null): Pair<Int?, String> {
    // Uses the java binary and class path of the running JVM, so the child runs the same code as
    // the test.
    val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
    // The three -D folders point inside the temp dir. Each launch therefore starts with empty
    // config and system folders, and the files it writes can be read back.
    val command = listOf(java, "-cp", System.getProperty("java.class.path"), "-Didea.home.path=$dir",
                         "-Didea.config.path=$dir/config", "-Didea.system.path=$dir/system", "com.intellij.idea.MainKt") + args
    // Standard error is merged into standard output, so one reader thread sees every line.
    val process = ProcessBuilder(command).redirectErrorStream(true).apply { environment().putAll(env) }.start()
    // The typed input is sent at once, before any output is read.
    process.outputStream.apply { write(input.toByteArray()); flush() }
    // StringBuffer is synchronized, because the reader thread appends while this thread searches
    // it.
    val output = StringBuffer()
    val reader = Thread { process.inputStream.bufferedReader().forEachLine { output.appendLine(it) } }.apply { start() }
    val deadline = System.currentTimeMillis() + 60_000
    // Polls every 50 ms until the process exits, the until text shows up, or 60 seconds pass.
    while (process.isAlive && (until == null || until !in output) && System.currentTimeMillis() < deadline) Thread.sleep(50)
    // A process that is still alive is killed; otherwise the reader is joined, so the full output
    // is collected.
    if (process.isAlive) process.destroyForcibly().waitFor(10, TimeUnit.SECONDS) else reader.join(10_000)
    // Once the until text showed, the code is null, because the host was killed rather than
    // exited. Otherwise exitValue is read from the ended process.
    return (if (until != null && until in output) null else process.exitValue()) to output.toString()
  }

  @Test
  fun `devHost binds the socket, prints the links, saves them and opens the project`() {
    val project = Files.createDirectory(dir.resolve("project"))
    // -p 0 lets the OS pick a free port, so runs do not clash; the run stops once the project is
    // open.
    val (_, out) = launch("devHost", "$project", "--ssh-host", "build.example", "--ssh-user", "alice", "--ssh-port", "2222", "-p", "0",
                          until = "Opened project")
    // The port is read back from the join link, and it must differ from 0 to show that a real port
    // was bound.
    val port = Regex("""Join link: tcp://127\.0\.0\.1:(\d+)#jt=\S+""").find(out)!!.groupValues[1]
    assertNotEquals("0", port)
    assertTrue("IDE PID: " in out && "First start with this config" in out, out)
    // The project path is URL-encoded in the links, so its separators appear escaped.
    val params = "host=build.example&port=2222&user=alice&projectPath=" + URLEncoder.encode("$project", Charsets.UTF_8)
    assertTrue("Http link: http://localhost/remote-dev#type=ssh&$params" in out && "Gateway link: gateway://connect#type=ssh&$params" in out, out)
    // The links file holds the http and gateway links on two lines, and both carry the same
    // params.
    assertEquals(2, Files.readAllLines(dir.resolve("system/remote-dev-links.txt")).count { params in it })
    // The status file is written at start, before the first renewal.
    assertTrue(Files.readString(dir.resolve("system/unattended-host-status.properties")).startsWith("pid="))
  }

  @Test
  fun `devHost without the ssh options guesses them and warns, and the environment steers the start`() {
    // The environment asks for the start dialog and the new UI; the run stops once a dialog is
    // shown.
    val env = mapOf("REMOTE_HOST_START_DIALOG" to "1", "REMOTE_HOST_ENABLE_NEW_UI" to "1")
    val (_, out) = launch("devHost", "${Files.createDirectory(dir.resolve("project"))}", "-p", "0", env = env, until = "Dialog '")
    // Without --ssh-port and --ssh-user, the links use port 22 and the OS user, each with a
    // warning.
    assertTrue("Warning: Using port 22 in the links" in out && "user=${System.getProperty("user.name")}" in out, out)
    assertTrue("Warning: Using '" in out && "the --ssh-user option is not given" in out, out)
    assertTrue("Requested new UI: true" in out && "New UI is on" in out && "Dialog 'Remote Development Host'" in out, out)
  }

  @Test
  fun `unattendedHost starts as devHost with a deprecation warning`() {
    // With no project given, the run stops at the postponed welcome frame, after the join link is
    // printed.
    val (_, out) = launch("unattendedHost", "-p", "0", until = "Welcome frame postponed")
    assertTrue("The command 'unattendedHost' is deprecated, use 'devHost' instead" in out && "Join link: tcp://" in out, out)
  }

  @Test
  fun `devHost start failures`() {
    // The launched --help run exits with 0 and prints the usage line with the option list.
    val (helpCode, help) = launch("devHost", "--help", "-p", "0")
    assertEquals(0, helpCode)
    assertTrue("usage: dev-server devHost [options] [project path] [project link]" in help && "--skip-project" in help, help)

    // A missing project folder prints the failure frame, yet the launched process exits with 0.
    val (missingCode, missing) = launch("devHost", "$dir/missing", "-p", "0")
    assertEquals(0, missingCode)
    assertTrue("*** Start failed ***" in missing && "Cannot open the project at $dir/missing" in missing, missing)

    // Keeping a socket open on a port makes the host's bind fail, so the run exits with 1 and
    // prints a BindException.
    ServerSocket(0).use { taken ->
      val (code, out) = launch("devHost", "-p", "${taken.localPort}")
      assertEquals(1, code)
      assertTrue("BindException" in out, out)
    }
  }

  @Test
  fun `devHost command lines typed into a running host`() = runBlocking {
    // In process, errors come back as results or exceptions instead of an exit.
    val starter = findStarter("devHost")!!
    assertEquals(1, starter.processExternalCommandLine(listOf("devHost", "--bogus"), null).exitCode())
    assertEquals("Help requested", starter.processExternalCommandLine(listOf("devHost", "--help"), null).message())
    // The usage allows only a project path and a project link, so a third positional argument
    // throws IllegalStateException.
    assertThrows<IllegalStateException> { starter.processExternalCommandLine(listOf("devHost", "a", "b", "c", "-p", "0"), null) }
    val missing = starter.processExternalCommandLine(listOf("devHost", "$dir/missing", "-p", "0"), null)
    // A missing project gives exit code 3 in process, unlike the 0 of the launched run.
    assertEquals(3, missing.exitCode())
    assertTrue("Cannot open the project" in missing.message()!!)
  }

  @Test
  fun `devHostUniversal starts host mode and hands the rest of the command line over`() {
    // The options before showDialog go to the host, and the rest runs as a showDialog command
    // after the join link is printed.
    val (code, out) = launch("devHostUniversal", "-p", "0", "showDialog", "about")
    assertEquals(0, code)
    assertTrue(Regex("Join link: tcp://\\S+\\s+Action performed: ShowAbout").containsMatchIn(out), out)

    // Here the command line is typed into a running host's input; the run stops at 'Exit code'.
    val (_, typed) = launch("devHost", "-p", "0", input = "devHostUniversal showDialog plugins\n", until = "Exit code")
    assertTrue("Settings dialog: Plugins\nPlugins page disposed\nExit code 0" in typed, typed)
  }

  @Test
  fun `the host options are stripped from the delegate's command line, the delegate's own kept`() {
    // Host options and their values are removed only before the delegate's command name. The later
    // -p 1 belongs to showDialog and stays.
    assertEquals(listOf("showDialog", "about", "-p", "1"),
                 UnattendedStarterUtil.stripRemoteDevArguments(listOf("-p", "0", "--listen-address", "::1", "showDialog", "about", "-p", "1")).toList())
  }

  @Test
  fun `devHost options are read by their short and long names`() {
    // DefaultParser keeps parsing options after the leading command name, which lands among the
    // positional arguments.
    val cli = DefaultParser().parse(UnattendedHostStarter.cliOptions, arrayOf("devHost", "-p", "7", "--listen-address", "::1", "--ssh-port", "2", "--skip-project"))
    assertEquals(listOf("7", "::1", "2"), listOf(cli.getOptionValue('p'), cli.getOptionValue('l'), cli.getOptionValue("ssh-port")))
    assertTrue(cli.hasOption("skip-project") && !cli.hasOption("help"))
  }

  @Test
  fun `showDialog opens a known dialog and reports an unknown one`() = runBlocking {
    val starter = findStarter("showDialog")!!
    val out = ByteArrayOutputStream()
    val stdout = System.out
    // System.out is swapped to capture the dialog output, and finally restores it even if a call
    // throws.
    System.setOut(PrintStream(out, true))
    val results = try {
      // A known name, an unknown one and none: listOfNotNull drops the null, so the third call
      // carries only the command name.
      listOf("about", "nope", null).map { starter.processExternalCommandLine(listOfNotNull("showDialog", it), null) }
    }
    finally {
      System.setOut(stdout)
    }
    // Only the known dialog succeeds; the unknown and the missing name both give 1.
    assertEquals(listOf(0, 1, 1), results.map { it.exitCode() })
    assertTrue("'nope'" in results[1].message()!! && "'<none>'" in results[2].message()!!)
    assertTrue("Action performed: ShowAbout" in "$out" && "Error dialog 'Error': ${results[1].message()}" in "$out", "$out")
  }

  @Test
  fun `the host binds once, makes the join link and refuses a taken port`() {
    // A fresh manager rather than the service, so this binding is not shared with other tests.
    val manager = UnattendedHostManager()
    assertNull(manager.remoteDevDirectLink())
    val connection = manager.initUnattendedMode(null, FixedPort(0))
    // A second init returns the first connection, whatever port it is given.
    assertSame(connection, manager.initUnattendedMode(null, FixedPort(1)))
    val (host, port) = connection.address
    assertEquals("tcp://$host:$port#jt=${connection.joinToken}", manager.remoteDevDirectLink())
    // With no listen address, the socket binds the loopback address.
    assertEquals("127.0.0.1", host)
    // A second manager trying the port already bound fails with BindException.
    assertThrows<BindException> { UnattendedHostManager().initUnattendedMode(null, FixedPort(port)) }
  }

  @Test
  fun `booleans with numerics`() {
    val values = listOf("true", "1", "TRUE", "false", "0", "yes", "", null)
    // Case does not matter; 'yes', empty text and null all give null rather than false.
    assertEquals(listOf(true, true, true, false, false, null, null, null), values.map(UnattendedHostManager::toBooleanWithNumerics))
  }

  @Test
  fun `the OS user must be set`() {
    // user.name is saved and restored in finally, so the change does not leak into other tests.
    val user = System.getProperty("user.name")
    try {
      System.setProperty("user.name", "")
      assertThrows<IllegalStateException> { getUserName() }
    }
    finally {
      System.setProperty("user.name", user)
    }
  }
}
