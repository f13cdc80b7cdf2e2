// Stand-in for the Android plug-in's source-file check (host, not served): only the members this plug-in calls.
package com.android.tools.idea.editors.sourcecode

import com.intellij.openapi.vfs.VirtualFile

private val SOURCE_EXTENSIONS = setOf("java", "kt", "kts")

/** True for Java and Kotlin source files (not compiled classes or other files). */
fun VirtualFile.isSourceFileType(): Boolean = extension?.lowercase() in SOURCE_EXTENSIONS
