package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.intellij.util.application
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.PortNumber
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID

/** Runs this IDE as a host: the socket that clients join and the projects it opens for them. */
class UnattendedHostManager {
  /**
   * Owns the bound socket. joinToken is a random UUID that goes into the join link.
   */
  class Connection(private val socket: ServerSocket, val joinToken: String) {
    /** The host and the port bound for clients. */
    val address: Pair<String, Int>
      get() = socket.inetAddress.hostAddress to socket.localPort
  }

  private var unattendedMode = false
  private var connection: Connection? = null

  fun setUnattendedMode(value: Boolean) {
    unattendedMode = value
  }

  /** Binds the socket for clients once, on the loopback address unless another is given; port 0 picks a free port. */
  @Synchronized
  fun initUnattendedMode(listenOn: InetAddress?, port: PortNumber): Connection {
    // A later call returns the first connection, whatever address or port it passes.
    connection?.let { return it }
    // The when is exhaustive over the sealed PortNumber, so a new subtype stops compiling here.
    val portNumber = when (port) {
      is FixedPort -> port.port
    }
    // Backlog of 50. A taken port throws BindException and stores no connection, so a later call
    // can try again.
    val socket = ServerSocket(portNumber, 50, listenOn ?: InetAddress.getLoopbackAddress())
    return Connection(socket, UUID.randomUUID().toString()).also { connection = it }
  }

  /** The link that a client joins with; null before the socket is bound. */
  fun remoteDevDirectLink(): String? =
    connection?.let { "tcp://${it.address.first}:${it.address.second}#jt=${it.joinToken}" }

  /**
   * A null from the platform becomes an exception that names the path.
   */
  fun openProject(path: String): Project =
    ProjectManager.getInstance().loadAndOpenProject(path) ?: throw IllegalArgumentException("Cannot open the project at $path: no such folder")

  companion object {
    val UNATTENDED_HOST_PROJECT_LINK_KEY: Key<String> = Key.create("unattended.host.project.link")

    // Only true or 1 turns this on; an unset or unknown value counts as false.
    val shouldTrustAllProjects: Boolean
      get() = toBooleanWithNumerics(System.getenv("REMOTE_HOST_TRUST_PROJECTS")) == true

    fun getInstance(): UnattendedHostManager = application.getService(UnattendedHostManager::class.java)

    /** true or 1, false or 0; null for anything else. */
    fun toBooleanWithNumerics(value: String?): Boolean? = when (value?.lowercase()) {
      "true", "1" -> true
      "false", "0" -> false
      else -> null
    }
  }
}
