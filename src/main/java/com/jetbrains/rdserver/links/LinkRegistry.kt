package com.jetbrains.rdserver.links

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path

/** Keeps the last links made for this host in the system folder. */
class LinkRegistry {
  class Storage(val file: Path) {
    fun saveGatewayAppLink(httpLink: String, gatewayLink: String) {
      Files.createDirectories(file.parent)
      // Overwrites the whole file each time: the http link on line one, the gateway link on line
      // two.
      Files.writeString(file, "$httpLink\n$gatewayLink\n")
    }
  }

  fun storage(): Storage = Storage(PathManager.getSystemDir().resolve("remote-dev-links.txt"))

  companion object {
    val instance = LinkRegistry()
  }
}
