package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path

object CustomInstallPathHelper {
  private val logger = Logger.getInstance(CustomInstallPathHelper::class.java)

  /** The host updates and patches itself in its home: warns when it can't write there. */
  fun checkPath() {
    val home = Path.of(PathManager.getHomePath())
    logger.info("IDE home: $home")
    // Only a warning: the host still starts, and a missing or read-only home shows up only in the
    // log.
    if (!Files.isDirectory(home) || !Files.isWritable(home)) {
      logger.warn("The IDE home $home is not a writable folder")
    }
  }
}
