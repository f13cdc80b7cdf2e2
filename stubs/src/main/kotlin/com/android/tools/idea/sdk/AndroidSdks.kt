// Stand-in for the Android plug-in's SDK registry (host, not served): the SDK is the one ANDROID_HOME / ANDROID_SDK_ROOT names.
package com.android.tools.idea.sdk

import com.intellij.psi.PsiElement
import java.io.File

class AndroidSdks {
  private val sdkHomes: List<String> =
    listOfNotNull(System.getenv("ANDROID_HOME"), System.getenv("ANDROID_SDK_ROOT"))
      .map { File(it).absoluteFile.invariantSeparatorsPath.trimEnd('/') }

  /** True when the element comes from the Android SDK: a file under an SDK folder or inside a platform's android.jar. */
  fun isInAndroidSdk(element: PsiElement): Boolean {
    val file = element.containingFile?.virtualFile ?: return false
    val path = file.path
    return path.substringBefore("!/").endsWith("/android.jar") || sdkHomes.any { path.startsWith("$it/") }
  }
}
