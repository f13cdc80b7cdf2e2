package com.android.studio.ml

import com.android.tools.idea.studiobot.MimeType
import com.intellij.openapi.vfs.VirtualFile

/** The [text] of [file] as read for a prompt, with its [language] if known. */
data class FileData(val file: VirtualFile, val text: String, val language: MimeType?)
