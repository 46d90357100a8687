// Stand-in for the IDE platform's message dialog service: prints what it would show and answers with the first option.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.project.Project
import com.intellij.util.application
import javax.swing.Icon

class MessagesService {
  fun showMessageDialog(project: Project?, message: String?, title: String?, options: Array<String>, icon: Icon?, doNotAskOption: Any?): Int {
    println("Dialog '$title': $message " + options.joinToString(" ") { "[$it]" })
    return 0
  }

  companion object {
    fun getInstance(): MessagesService = application.getService(MessagesService::class.java)
  }
}
