// Stand-in for the IDE platform's UI switches, icon manager and text attributes.
package com.intellij.ui

import com.intellij.openapi.diagnostic.Logger

object ExperimentalUI {
  fun isNewUI(): Boolean = NewUiValue.isEnabled
}

object NewUiValue {
  var isEnabled: Boolean = false
    private set

  fun overrideNewUiForOneRemDevSession(value: Boolean) {
    isEnabled = value
    Logger.getInstance(NewUiValue::class.java).info("New UI is ${if (value) "on" else "off"} for this session")
  }
}

object IconManager {
  /**
   * Does nothing here; the platform installs the given icon manager.
   */
  fun activate(impl: Any?) {}
}

class SimpleTextAttributes private constructor(private val name: String) {
  override fun toString(): String = name

  companion object {
    val GRAY_ATTRIBUTES = SimpleTextAttributes("gray")
  }
}
