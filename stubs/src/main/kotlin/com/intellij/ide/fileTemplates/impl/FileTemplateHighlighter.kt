// Stand-in for the IntelliJ Platform's FileTemplateHighlighter (host, not served).
package com.intellij.ide.fileTemplates.impl

import com.intellij.openapi.fileTypes.SyntaxHighlighter

class FileTemplateHighlighter : SyntaxHighlighter
