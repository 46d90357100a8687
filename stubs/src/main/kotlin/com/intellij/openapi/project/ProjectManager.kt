// Stand-in for the IDE platform's projects: a project is an existing folder.
package com.intellij.openapi.project

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Path

class Project(val name: String, val basePath: String?) {
  val userData = HashMap<Key<*>, Any?>()

  fun <T> putUserData(key: Key<T>, value: T?) {
    userData[key] = value
  }
}

class ProjectManager {
  val defaultProject = Project("Default", null)

  /** Opens the folder as a project; null when it is not a folder. */
  fun loadAndOpenProject(path: String): Project? {
    val folder = Path.of(path).toAbsolutePath()
    if (!Files.isDirectory(folder)) return null
    Logger.getInstance(ProjectManager::class.java).info("Project opened: $folder")
    return Project(folder.fileName.toString(), folder.toString())
  }

  companion object {
    fun getInstance(): ProjectManager = application.getService(ProjectManager::class.java)
  }
}
