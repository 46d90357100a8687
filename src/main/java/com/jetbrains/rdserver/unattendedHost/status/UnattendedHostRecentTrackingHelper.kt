/*
 * Writes the process id and the current time to a file in the system folder. The first write
 * happens at start, and later writes come every five minutes from a daemon timer, so it does not
 * keep the JVM alive.
 */
package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.Timer
import kotlin.concurrent.fixedRateTimer

/** Records in the system folder that this host runs, renewed while it runs. */
object UnattendedHostRecentTrackingHelper {
  /**
   * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
   */
  private const val RENEW_PERIOD = 5 * 60 * 1000L
  private var renewal: Timer? = null

  val statusFile: Path
    get() = PathManager.getSystemDir().resolve("unattended-host-status.properties")

  @Synchronized
  fun startCommonStatusRenewal() {
    // A second call finds the timer and returns, so only one renewal runs. @Synchronized stops two
    // calls from both creating one.
    if (renewal != null) return
    // Written once right away, because the timer's first run waits a full period.
    writeStatus()
    renewal = fixedRateTimer("host status renewal", true, RENEW_PERIOD, RENEW_PERIOD) { writeStatus() }
  }

  private fun writeStatus() {
    Files.createDirectories(statusFile.parent)
    // Each write replaces the whole file, so it holds only the latest pid and time.
    Files.writeString(statusFile, "pid=${ProcessHandle.current().pid()}\ntime=${Instant.now()}\n")
  }
}
