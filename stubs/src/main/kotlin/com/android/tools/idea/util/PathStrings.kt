// Stand-in for the Android plug-in's path conversions (host, not served): only the members this plug-in calls.
package com.android.tools.idea.util

import com.android.ide.common.util.PathString
import com.intellij.openapi.vfs.StandardFileSystems
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.VirtualFile

/** The local file at this path, or null when it does not exist. */
fun PathString.toVirtualFile(): VirtualFile? =
  VirtualFileManager.getInstance().getFileSystem(StandardFileSystems.FILE_PROTOCOL)?.findFileByPath(rawPath)
