// Stand-in for the IntelliJ Platform's inspection profiles (host, not served): only the members this plug-in calls.
package com.intellij.profile.codeInspection

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderEx

class InspectionProfile(val name: String)

class InspectionProjectProfileManager private constructor() {
  var currentProfile: InspectionProfile = InspectionProfile("Project Default")

  companion object {
    private val KEY = Key.create<InspectionProjectProfileManager>("InspectionProjectProfileManager")
    @JvmStatic fun getInstance(project: Project): InspectionProjectProfileManager =
      project.getUserData(KEY) ?: (project as UserDataHolderEx).putUserDataIfAbsent(KEY, InspectionProjectProfileManager())
  }
}
