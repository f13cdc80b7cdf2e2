// Stand-in for the IntelliJ Platform's RefactoringDescriptionLocation (host, not served): only the members this plug-in calls.
package com.intellij.refactoring.util

import com.intellij.psi.ElementDescriptionLocation

class RefactoringDescriptionLocation private constructor(val includeParent: Boolean) : ElementDescriptionLocation() {
  companion object {
    @JvmField val WITH_PARENT = RefactoringDescriptionLocation(true)
    @JvmField val WITHOUT_PARENT = RefactoringDescriptionLocation(false)
  }
}
