// Stand-in for the renderer's host service.
package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application

class LuxHostService {
  fun postponeWelcomeFrameShowing() = Logger.getInstance(LuxHostService::class.java).info("Welcome frame postponed until a client opens a project")

  companion object {
    fun getInstance(): LuxHostService = application.getService(LuxHostService::class.java)
  }
}
