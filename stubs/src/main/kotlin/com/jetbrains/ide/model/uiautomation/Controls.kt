// Stand-in for the client UI model: controls as plain objects holding their properties; each prints as text.
package com.jetbrains.ide.model.uiautomation

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

abstract class BeControl {
  val enabled = Property(true)
  var margin: BeMargin? = null

  protected fun describe(text: String) = if (enabled.value) text else "$text (disabled)"
}

class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

@Suppress("EnumEntryName")
enum class ValidationStates { validationPassed, validationError }

data class ValidationResult(val message: String, val state: ValidationStates)

class RichText(val text: String, val attributes: SimpleTextAttributes)

class BeTextBox(val text: IProperty<String>) : BeControl() {
  val validationResult = Property(ValidationResult("", ValidationStates.validationPassed))

  override fun toString() = describe("[${text.value}]") + validationResult.value.message.let { if (it.isEmpty()) "" else " ($it)" }
}

class BeGrid : BeControl() {
  val element = Property<BeControl?>(null)

  override fun toString() = describe("${element.value}")
}

class BeLink(val text: String, val url: String?, private val action: (() -> Unit)?) : BeControl() {
  fun click() = action?.invoke()

  override fun toString() = describe("<$text${url?.let { " -> $it" } ?: ""}>")
}

class BeIcon : BeControl() {
  val icon = Property<Icon?>(null)
  val tooltip = Property<String?>(null)

  override fun toString() = "(${icon.value}: ${tooltip.value})"
}

class BeLabel(val text: String) : BeControl() {
  override fun toString() = "!$text"
}

class BeRichText(val text: RichText) : BeControl() {
  override fun toString() = text.text
}
