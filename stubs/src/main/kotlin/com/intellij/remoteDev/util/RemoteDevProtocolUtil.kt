// Stand-in for the IDE platform's remote-development links: made from the connection parameters alone.
package com.intellij.remoteDev.util

import java.net.URLEncoder

class SshLinkConnectionDetails(val idePath: String, val projectPath: String, val host: String, val port: Int, val user: String) {
  fun toParams(): Map<String, String> =
    mapOf("type" to "ssh", "host" to host, "port" to port.toString(), "user" to user, "projectPath" to projectPath, "idePath" to idePath)
}

object RemoteDevProtocolUtil {
  fun createHttpUrl(params: Map<String, String>): String = "http://localhost/remote-dev#" + query(params)

  fun createGatewayUrl(params: Map<String, String>): String = "gateway://connect#" + query(params)

  private fun query(params: Map<String, String>) = params.entries.joinToString("&") { (key, value) -> "$key=" + URLEncoder.encode(value, Charsets.UTF_8) }
}
