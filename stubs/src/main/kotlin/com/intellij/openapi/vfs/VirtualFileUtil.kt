// Stand-in for the IntelliJ Platform's VirtualFileUtil (cut down in the kotlin-compiler jar): the jar's members plus readText.
package com.intellij.openapi.vfs

import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.testFramework.LightVirtualFile

object VirtualFileUtil {
  @JvmStatic fun isTooLarge(file: VirtualFile): Boolean = FileUtilRt.isTooLarge(file.length)

  @JvmStatic fun originalFile(file: VirtualFile): VirtualFile? = (file as? LightVirtualFile)?.originalFile

  @JvmStatic fun readText(file: VirtualFile): String = LoadTextUtil.loadText(file).toString()
}
