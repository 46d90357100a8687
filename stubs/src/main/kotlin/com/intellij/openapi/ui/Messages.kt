// Stand-in for the IDE platform's message dialogs: prints what it would show.
package com.intellij.openapi.ui

object Messages {
  fun showErrorDialog(message: String?, title: String) = println("Error dialog '$title': $message")
}
