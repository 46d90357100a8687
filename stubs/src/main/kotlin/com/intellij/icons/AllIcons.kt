// Stand-in for the IDE platform's icons: blank icons that know their names.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object AllIcons {
  object General {
    val BalloonError: Icon = BlankIcon("BalloonError")
    val BalloonInformation: Icon = BlankIcon("BalloonInformation")
    val InspectionsOK: Icon = BlankIcon("InspectionsOK")
  }
}

private class BlankIcon(private val name: String) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}

  override fun getIconWidth(): Int = 16

  override fun getIconHeight(): Int = 16

  override fun toString(): String = name
}
