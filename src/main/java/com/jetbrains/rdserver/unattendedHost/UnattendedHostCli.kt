/*
 * Gathers the command-line helpers of the host starter. They cover the options it parses, the
 * machine and user names put into ssh links, and the usage text printed for a bad command line.
 * They also print the links in a star frame and look up the controller session. Each helper stands
 * alone and keeps no state.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options
import java.net.InetAddress
import java.net.UnknownHostException

/** An option's value, with the warning to show when the value was not given but guessed. */
data class OptionWithError(val value: String, val error: String? = null)

/** This machine's name, for the ssh links. */
fun getSshHostAddress(): String =
  try {
    /**
     * Resolves the local host and returns its name.
     */
    InetAddress.getLocalHost().hostName
  }
  catch (e: UnknownHostException) {
    // The checked exception becomes IllegalStateException, and the cause is kept.
    throw IllegalStateException("this machine has no host name", e)
  }

/**
 * A missing or blank user.name throws IllegalStateException instead of giving a link with no user.
 */
fun getUserName(): String =
  System.getProperty("user.name")?.takeIf { it.isNotBlank() } ?: throw IllegalStateException("the OS user is not set")

/**
 * The common remote-mode options supply -p and --listen-address, which the test reads by their
 * short and long names. The options below are added only for this starter.
 */
fun buildNoLobbyStarterCliOptions(): Options = UnattendedStarterUtil.buildCommonRemoteModeCliOptions().apply {
  addOption(null, "help", false, "Print this help")
  // These options have no short name, so only the long form is parsed. help and skip-project take
  // no value; the ssh ones take one.
  addOption(null, "ssh-host", true, "Host name of this machine in the links (detected when not given)")
  addOption(null, "ssh-user", true, "User in the links (the OS user when not given)")
  addOption(null, "ssh-port", true, "SSH port in the links (22 when not given)")
  addOption(null, "skip-project", false, "Start without opening the project")
}

fun printHelpAndExitWithError(message: String, options: Options): CliResult {
  // Prints the usage line and the option list to standard output.
  HelpFormatter().printHelp(
    "${UnattendedHostStarter.cliPrefix} ${UnattendedHostStarter.canonicalCommandName} [options] [project path] [project link]", options)
  // Returns exit code 1 with the message and does not exit the process itself.
  return CliResult(1, message)
}

/** Prints the links in a frame, with a warning for each value that was guessed. */
fun prettyPrintLinks(tcpLink: String, httpLink: String?, gatewayLink: String?, errors: List<String>) {
  // Lines come in a fixed order: the join link, then the http and gateway links when they are not
  // null, then one warning per guessed value.
  val lines = listOfNotNull("Join link: $tcpLink", httpLink?.let { "Http link: $it" }, gatewayLink?.let { "Gateway link: $it" }) +
              errors.map { "Warning: $it" }
  // The join link line is always present, so the list is never empty and maxOf cannot throw.
  val width = lines.maxOf { it.length }
  // The frame is four wider than the longest line, for '* ' and ' *'. For example, a 20-character
  // line gives a 24-star frame.
  val frame = "*".repeat(width + 4)
  println(frame)
  // padEnd fills each line to the longest width, so the closing stars line up with the frame.
  lines.forEach { println("* ${it.padEnd(width)} *") }
  println(frame)
}

/**
 * Picks the first session marked as controller; with none connected, error throws
 * IllegalStateException.
 */
fun getControllerSession(application: Application): ClientAppSession =
  application.getService(ClientSessionsManager::class.java).sessions.firstOrNull { it.isController } ?: error("No client is connected")
